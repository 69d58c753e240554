/*
 * Builds a two-button confirmation from fields set through its setters. onCreate reads those
 * fields once, when the dialog is first shown, so they must be set before show. The click handler
 * routes on action and then always dismisses.
 */
package ui.autoeconomy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.NightAlarm;

/**
 * Asks before acting on a profile. Action 1 (the default) deletes it and action 2 activates it:
 * OK reports the profile name and the action to the context, which must implement
 * NightTimeListener. Action 3 asks whether to switch night time on now: OK enters the night
 * profile, cancel only schedules it.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private String profileName;
	private String profileKey;
	private String profileLabel;
	private String message;
	/**
	 * Any value other than 3 takes the profile-action path, so 1, 2 and unknown values all reach
	 * onProfileAction on OK.
	 */
	private int action = 1;

	public ConfirmDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setProfileKey(String profileKey) {
		this.profileKey = profileKey;
	}

	public void setProfileLabel(String profileLabel) {
		this.profileLabel = profileLabel;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_dialog);
		// The title falls back from label to name to key; for example, a dialog given only the
		// name Night shows Night. Without setMessage, the body is str_confirm_delete formatted
		// with that same label, whatever the action.
		String label = profileLabel != null ? profileLabel : profileName != null ? profileName : profileKey;
		((TextView) findViewById(R.id.dialog_title)).setText(label);
		((TextView) findViewById(R.id.dialog_text)).setText(message != null ? message
				: context.getString(R.string.str_confirm_delete, label));
		findViewById(R.id.dialog_ok).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		boolean confirmed = v.getId() == R.id.dialog_ok;
		// Night time acts on both outcomes: OK passes true and cancel passes false to setAlarms.
		// Other actions ignore cancel, and on OK they report profileName, not the key or the
		// label.
		if (action == 3)
			new NightAlarm().setAlarms(context, confirmed);
		else if (confirmed)
			((NightTimeListener) context).onProfileAction(profileName, action);
		dismiss();
	}
}
