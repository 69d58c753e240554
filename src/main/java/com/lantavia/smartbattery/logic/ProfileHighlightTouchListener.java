/*
 * Press highlight for the extreme-percent row of ProfileDetails. On a down or move event the more
 * button and layout take their active look; any other action, such as up or cancel, restores the
 * plain drawable and a transparent background.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class ProfileHighlightTouchListener implements View.OnTouchListener
{
	final ProfileDetails	profileDetails;

	ProfileHighlightTouchListener(ProfileDetails profileDetails)
	{
		this.profileDetails = profileDetails;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			this.profileDetails.extremeMoreButton.setBackgroundResource(R.drawable.more_active);
			this.profileDetails.extremePercentLayout.setBackgroundResource(R.color.main_container_light_second);
		}
		else
		{
			this.profileDetails.extremeMoreButton.setBackgroundResource(R.drawable.more);
			this.profileDetails.extremePercentLayout.setBackgroundResource(R.color.transparent);
		}
		
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still fires.
		return false;
	}
}
