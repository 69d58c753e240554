/*
 * Reuses the two-button message layout as a one-button notice that only closes itself.
 */
package ui.autoeconomy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lantavia.smartbattery.R;

/**
 * Tells the user that the profile is a default one and cannot be changed.
 */
public class LockDialog extends Dialog implements View.OnClickListener {

	public LockDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_dialog);
		((TextView) findViewById(R.id.dialog_text)).setText(R.string.str_profile_details_text_info_locked);
		// With cancel gone, OK is the only button, and its click just dismisses the dialog;
		// nothing is reported to the context.
		findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
		findViewById(R.id.dialog_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismisses whichever view was clicked, since OK is the only one wired.
		dismiss();
	}
}
