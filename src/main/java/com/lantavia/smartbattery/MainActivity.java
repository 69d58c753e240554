/*
 * Serves as the entry screen and gates everything on license acceptance. Once "eula.accepted" is
 * set, it starts SmartBatteryService and BatterySaverMain and finishes at once. Otherwise it shows
 * the license page with accept and refuse buttons. Accepting also stores the anonymous-report
 * checkbox, and refusing simply closes the screen.
 */
package com.lantavia.smartbattery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lantavia.smartbattery.core.SmartBatteryService;
import com.lantavia.smartbattery.logic.BatterySaverMain;
import com.lantavia.smartbattery.logic.WelcomeDialog;
import settings.PreferenceStore;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private PreferenceStore prefs;
	private final Object lock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new PreferenceStore(this);
		if (prefs.getBoolean("eula.accepted")) {
			startBatteryService();
			startBatterySaverView();
			finish();
		} else {
			setContentView(R.layout.eula_first);
			WebView myWebView = (WebView) findViewById(R.id.eula_webView);
			WebSettings webSettings = myWebView.getSettings();
			webSettings.setSupportZoom(false);
			myWebView.loadUrl(getPageUrl("eula"));
			myWebView.setBackgroundColor(0);
			findViewById(R.id.btn_acceptEula).setOnClickListener(this);
			findViewById(R.id.btn_refuseEula).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyBackground(this, settings, findViewById(R.id.id_ProfileDetails_MainView_container));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_acceptEula:
			// The checkbox value is read from the current layout and saved before the acceptance
			// flag is set.
			prefs.putBoolean("acra.aprooved", isCheckBoxChecked(R.id.anonimousCheck));
			prefs.putBoolean("eula.accepted", true);
			startBatterySaverView();
			startBatteryService();
			finish();
			break;
		case R.id.btn_refuseEula:
			finish();
			break;
		}
	}

	protected void startBatteryService() {
		synchronized (lock) {
			startService(new Intent(this, SmartBatteryService.class));
		}
	}

	protected void startBatterySaverView() {
		synchronized (lock) {
			// If BatterySaverMain cannot be started, the failure is reported through
			// trackException and the welcome check still runs.
			try {
				Intent i = new Intent(this, BatterySaverMain.class);
				startActivity(i);
			} catch (Exception e) {
				trackException("BatterySaverMain::startBatterySaverView::startActivity:="
						+ e.getMessage());
			}

			// WelcomeDialog opens on top of BatterySaverMain whenever "application.first.run" is
			// true. This code never clears that flag.
			boolean firstRun = prefs.getBoolean("application.first.run");
			if (firstRun) {
				startActivity(new Intent(this, WelcomeDialog.class));
			}
		}
	}
}
