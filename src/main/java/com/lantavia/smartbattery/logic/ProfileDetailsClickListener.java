/*
 * Click dispatcher for the ProfileDetails night-mode rows. The lock and schedule rows open dialogs
 * on the screen's context, the activate button flips the stored auto-economy flag, and the
 * checkbox calls applyNightMode.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;

import com.lantavia.smartbattery.R;

import ui.autoeconomy.LockDialog;
import ui.autoeconomy.TimeRangeDialog;

class ProfileDetailsClickListener implements View.OnClickListener
{
	final ProfileDetails	profileDetails;

	ProfileDetailsClickListener(ProfileDetails profileDetails)
	{
		this.profileDetails = profileDetails;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{		
			case R.id.id_bsProfileNight_lockln:
			{
				new LockDialog(this.profileDetails.context).show();				
				break;
			}
			case R.id.id_bsProfileNight_scheduleln:
			{
				new TimeRangeDialog(this.profileDetails.context).show();				
				break;
			}
			case R.id.id_ProfileNightTime_Activate:
				{
					// The new state is the opposite of the stored flag; updateNightButton runs
					// afterwards so the button shows the value just written.
					ProfileDetails.setNightModeEnabled(!this.profileDetails.prefs.getBoolean("battery.autoeconomy"), this.profileDetails.prefs, this.profileDetails.context);
					this.profileDetails.updateNightButton();	
					
					break;
				}
				case R.id.id_bsProfileDetails_checkEnableNight:
				{
					this.profileDetails.applyNightMode();						
					break;
				}
		}
	}
}
