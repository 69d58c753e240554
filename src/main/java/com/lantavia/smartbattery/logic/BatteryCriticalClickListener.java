/*
 * Click listener for ProfileDetails that calls applyBatterySaverMode when the battery-critical
 * checkbox is clicked and ignores other views.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;

import com.lantavia.smartbattery.R;

class BatteryCriticalClickListener implements View.OnClickListener
{
	final ProfileDetails	profileDetails;

	BatteryCriticalClickListener(ProfileDetails profileDetails)
	{
		this.profileDetails = profileDetails;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.id_bsProfileDetails_checkEnableBatteryCritical:
			{
				this.profileDetails.applyBatterySaverMode();
				break;
			}
		}
	}		
}
