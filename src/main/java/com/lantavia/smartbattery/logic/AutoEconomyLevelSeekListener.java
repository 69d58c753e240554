/*
 * Seek bar listener for the auto-economy level on the ProfileDetails screen. While the bar is
 * dragged it only updates the label, built from a format string and the progress; when the drag
 * ends it also stores the progress and marks the economy settings changed.
 */
package com.lantavia.smartbattery.logic;

import android.widget.SeekBar;

import com.lantavia.smartbattery.R;

class AutoEconomyLevelSeekListener implements SeekBar.OnSeekBarChangeListener
{
	final ProfileDetails profileDetails;

	AutoEconomyLevelSeekListener(ProfileDetails profileDetails)
	{
		this.profileDetails = profileDetails;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		String text = String.format(this.profileDetails.getString(R.string.economy_autoeconomy_level), progress);
		
		this.profileDetails.criticalPercentText.setText(text);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int progress = seekBar.getProgress();			
		// The level is saved only on release, so intermediate positions are never written.
		this.profileDetails.prefs.putInt("battery.autoeconomy.level", progress);
		this.profileDetails.economyChanged = true;
		
		String formTextLevel = this.profileDetails.getString(R.string.economy_autoeconomy_level);
		
		String text = String.format(formTextLevel, progress);
		this.profileDetails.criticalPercentText.setText(text);
	}
}
