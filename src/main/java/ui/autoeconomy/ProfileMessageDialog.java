/*
 * Fills the shared message layout from fields set before show. On a click, it casts its context to
 * the listener of its mode, calls one method and dismisses. The mode is read from the confirmation
 * flag at click time, while the button labels are fixed when onCreate runs.
 */
package ui.autoeconomy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lantavia.smartbattery.R;

import dialogs.ProfileStateListener;

/**
 * Shows a message with two choices. With setMessage it lists the settings changed outside the
 * app: keep them (ProfileActionListener.applyUserProfile) or re-apply the profile
 * (reapplyActiveProfile). In confirmation mode it shows the given title and body: OK calls
 * ProfileStateListener.onConfirmed and cancel calls onCancelled. The context implements the
 * listener of its mode.
 */
public class ProfileMessageDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private String title;
	private String body;
	private boolean confirmation = false;

	public ProfileMessageDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setMessage(String message) {
		// Overwrites any title set earlier, so in change-list mode setTitleText must come after
		// setMessage if a different heading is wanted.
		this.title = context.getString(R.string.str_apply_profile_modified);
		this.body = message;
	}

	public void setTitleText(String title) {
		this.title = title;
	}

	public void setBodyText(String body) {
		this.body = body;
	}

	public void setConfirmation(boolean confirmation) {
		this.confirmation = confirmation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_dialog);
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		((TextView) findViewById(R.id.dialog_text)).setText(body);
		// Only change-list mode relabels the buttons; confirmation mode keeps the layout's own OK
		// and cancel labels.
		if (!confirmation) {
			((Button) findViewById(R.id.dialog_cancel)).setText(R.string.str_keep_device_settings);
			((Button) findViewById(R.id.dialog_ok)).setText(R.string.str_reapply_profile);
		}
		findViewById(R.id.dialog_ok).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
		// Back presses and outside taps cannot close it, so every showing ends through onClick
		// with exactly one listener call.
		setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		// In change-list mode, OK maps to re-applying the profile and cancel to keeping the device
		// settings.
		boolean ok = v.getId() == R.id.dialog_ok;
		if (confirmation) {
			if (ok)
				((ProfileStateListener) context).onConfirmed();
			else
				((ProfileStateListener) context).onCancelled();
		} else if (ok) {
			((ProfileActionListener) context).reapplyActiveProfile();
		} else {
			((ProfileActionListener) context).applyUserProfile();
		}
		dismiss();
	}
}
