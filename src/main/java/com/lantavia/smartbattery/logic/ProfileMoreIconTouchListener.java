/*
 * Press highlight for the ringer row of ProfileDetails. On a down or move event the more button
 * and container switch to their active look; any other action, such as up or cancel, restores the
 * normal drawable and a transparent background.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class ProfileMoreIconTouchListener implements View.OnTouchListener
{
	final ProfileDetails	profileDetails;

	ProfileMoreIconTouchListener(ProfileDetails profileDetails)
	{
		this.profileDetails = profileDetails;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			this.profileDetails.ringerMoreButton.setBackgroundResource(R.drawable.more_active);
			this.profileDetails.ringerContainer.setBackgroundResource(R.color.main_container_light_second);
		}
		else
		{
			this.profileDetails.ringerMoreButton.setBackgroundResource(R.drawable.more);
			this.profileDetails.ringerContainer.setBackgroundResource(R.color.transparent);
		}
		
		// Returning false passes the event on, so the row's click handling is kept.
		return false;
	}
}
