package com.lantavia.smartbattery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import settings.PreferenceStore;

/**
 * It presents the EOL banner with the apps description, a call to action button
 * and a button that enables the user to close the awareness banner
 */
public class EolActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// For large screens always present the banner in portrait mode
		if (isLargeScreen(this)) {
			// The orientation is requested before super.onCreate so the first layout already uses
			// portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.eol_banner);

		findViewById(R.id.btnGetOffer).setOnClickListener(this);
		findViewById(R.id.imgButtonClose).setOnClickListener(this);

		// The app name is substituted into the message's format argument.
		String eoMessage = getString(R.string.eol_message, getString(R.string.app_name));
		// The offer description holds HTML markup, which is rendered as styled text.
		Spanned eolText = Html.fromHtml(getString(R.string.eol_offer_description));

		((TextView) findViewById(R.id.tvMessage)).setText(eoMessage);
		((TextView) findViewById(R.id.tvOffer)).setText(eolText);
	}

	private boolean isLargeScreen(Context context) {
		// The check is >= LARGE, so large and xlarge screens are the ones locked to portrait here.
		// This is the opposite of BaseActivity.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent startIntent = getIntent();

		// When opened from the notification, remember that it has been shown
		if (startIntent.hasExtra("start_from_notification")) {
			PreferenceStore pref = new PreferenceStore(this);
			if (pref != null) {
				pref.putBoolean("EOL_NOTIFICATION_SHOWED", true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Processes the clicks on the button's
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgButtonClose:
			finish();
			break;

		case R.id.btnGetOffer:
			openMarket();
			break;
		}
	}

	/**
	 * Opens the store page of the offered security application
	 */
	private void openMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The referrer value is percent-encoded, so its inner & and = stay inside the single
		// referrer parameter.
		intent.setData(Uri
				.parse("market://details?id=com.lantavia.security&referrer=utm_source%3Deol_smart_battery%26promo_campaign%3D95a568d6-782c-4767-a828-0d84a9d4c1c2"));
		startActivity(intent);
	}
}
