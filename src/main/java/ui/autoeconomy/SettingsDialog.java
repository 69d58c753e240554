/*
 * setup stores the setting code, the range and the start value; onCreate pushes them into a seek
 * bar whose changes update the value text; OK sends the bar's final progress to the context. setup
 * must run before the first show.
 */
package ui.autoeconomy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantavia.smartbattery.R;

/**
 * Picks a value from 0 to a maximum. On OK the context, which must implement
 * BatteryLevelListener, receives the setting code and the value.
 */
public class SettingsDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Context context;
	private int setting;
	private int max;
	private int current;
	private SeekBar seekBar;
	private TextView valueText;

	public SettingsDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setup(int setting, int max, int current) {
		this.setting = setting;
		this.max = max;
		this.current = current;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_dialog);
		valueText = (TextView) findViewById(R.id.settings_dialog_value);
		seekBar = (SeekBar) findViewById(R.id.settings_dialog_seekbar);
		// Max is set before progress because a seek bar clamps progress to its max, which starts
		// at 100. For example, max 255 with current 200 would otherwise show 100.
		seekBar.setMax(max);
		seekBar.setProgress(current);
		seekBar.setOnSeekBarChangeListener(this);
		// The listener is attached after setProgress, so this line shows the start value. It reads
		// from the bar, so an out-of-range current appears clamped.
		valueText.setText(String.valueOf(seekBar.getProgress()));
		findViewById(R.id.dialog_ok).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_ok)
			((BatteryLevelListener) context).onSettingSelected(setting, seekBar.getProgress());
		dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		valueText.setText(String.valueOf(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
