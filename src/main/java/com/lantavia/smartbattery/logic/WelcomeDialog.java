/*
 * Welcome page shown as a plain activity with one Next button that closes it. onCreate loads the
 * layout, wires the button through initViews and then applies the shared background through the
 * static BaseActivity helper.
 */
package com.lantavia.smartbattery.logic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lantavia.smartbattery.BaseActivity;
import com.lantavia.smartbattery.R;

public class WelcomeDialog extends Activity implements View.OnClickListener
{
	private Button	nextButton;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.battery_saver_welcome_page);
		initViews();
		
		// This class extends Activity rather than BaseActivity, so it calls the static helper and
		// passes null for the settings argument.
		BaseActivity.applyBackground(this, null, findViewById(R.id.id_bsMain_MainView));
	}

	private void initViews()
	{
		nextButton = (Button) findViewById(R.id.welcome_btn_next);
		// The button's text is set from the string resource in code as well as wiring its click
		// listener.
		nextButton.setText(getString(R.string.welcome_btn_next));
		nextButton.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.welcome_btn_next:
				// Next only closes this page; nothing is stored.
				finish();
				break;
		}
	}

}
