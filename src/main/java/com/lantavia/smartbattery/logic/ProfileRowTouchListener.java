/*
 * Press highlight for the night schedule row of ProfileDetails. On a down or move event the
 * details button and layout take their active look; any other action, such as up or cancel, puts
 * back the plain drawable and a transparent background.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class ProfileRowTouchListener implements View.OnTouchListener
{
	final ProfileDetails profileDetails;

	ProfileRowTouchListener(ProfileDetails profileDetails)
	{
		this.profileDetails = profileDetails;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			this.profileDetails.smartDetailsButton.setBackgroundResource(R.drawable.more_active);
			this.profileDetails.nightScheduleLayout.setBackgroundResource(R.color.main_container_light_second);
		}
		else
		{
			this.profileDetails.smartDetailsButton.setBackgroundResource(R.drawable.more);
			this.profileDetails.nightScheduleLayout.setBackgroundResource(R.color.transparent);
		}
		
		// Returning false passes the event on, so the row's click handling is kept.
		return false;
	}
}
