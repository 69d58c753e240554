/*
 * Shows the bundled English license page in a WebView with zoom disabled and a transparent
 * background. On each resume it lets BaseActivity paint the user's chosen background behind the
 * page.
 */
package com.lantavia.smartbattery;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class EulaActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);
		WebView myWebView = (WebView) findViewById(R.id.eula_webView);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setSupportZoom(false);
		myWebView.loadUrl(getPageUrl("eula"));
		myWebView.setBackgroundColor(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a background loaded in the meantime is applied when the screen
		// returns.
		applyBackground(this, settings, findViewById(R.id.id_ProfileDetails_MainView_container));
	}
}
