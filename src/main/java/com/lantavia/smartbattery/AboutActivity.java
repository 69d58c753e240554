/*
 * Shows the bundled English about page in a WebView with zoom disabled. On each resume it lets
 * BaseActivity paint the user's chosen background behind the page.
 */
package com.lantavia.smartbattery;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		WebView myWebView = (WebView) findViewById(R.id.about_webView);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setSupportZoom(false);
		myWebView.loadUrl(getPageUrl("about"));
		// Color 0 is fully transparent, so the container background set in onResume shows through
		// the page.
		myWebView.setBackgroundColor(0);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		applyBackground(this, settings, findViewById(R.id.id_ProfileDetails_MainView_container));
	}
}
