/*
 * Press highlight for the screen timeout row of ProfileDetails. On a down or move event it shows
 * the active "more" drawable and a light container background; any other action, such as up or
 * cancel, restores the normal drawable and a transparent background.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class ProfileExpandTouchListener implements View.OnTouchListener
{
	final ProfileDetails	profileDetails;

	ProfileExpandTouchListener(ProfileDetails profileDetails)
	{
		this.profileDetails = profileDetails;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			this.profileDetails.screenTimeoutButton.setBackgroundResource(R.drawable.more_active);
			this.profileDetails.screenTimeoutContainer.setBackgroundResource(R.color.main_container_light_second);
		}
		else
		{
			this.profileDetails.screenTimeoutButton.setBackgroundResource(R.drawable.more);
			this.profileDetails.screenTimeoutContainer.setBackgroundResource(R.color.transparent);
		}
		
		// Returning false leaves the event unconsumed, so the row's click handling still runs.
		return false;
	}
}
