/*
 * Lets the user pick apps to add to an ignore list. onCreate reads the list type from the intent,
 * fills an AppListAdapter and starts RefreshTaskThread to load the apps off the main thread, while
 * the bottom buttons stay hidden and listLoaded stays false. The worker's results come back
 * through refreshList. On OK, the chosen packages are joined with "|" and stored under the key for
 * the list type, SmartBatteryService is started and an update broadcast is sent.
 */
package com.lantavia.smartbattery;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lantavia.smartbattery.core.SmartBatteryService;
import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IgnoreListActivity extends BaseActivity implements View.OnClickListener {

	ActivityManager activityManager;
	PackageManager packageManager;
	AppListAdapter adapter;
	PreferenceStore preferences;
	private final Object lock = new Object();

	/**
	 * Cleared in onCreate before being handed to the adapter's loadItems.
	 */
	List ignoredItems = new ArrayList();

	boolean listLoaded = false;

	/**
	 * Comes from the intent extra and defaults to 0. Only type 4 maps to a storage key in onClick.
	 */
	int listType = 0;

	/**
	 * Can be called from the loading thread. runOnUiThread makes RefreshCompletionRunnable touch
	 * the views on the main thread.
	 */
	public void refreshList() {
		runOnUiThread(new RefreshCompletionRunnable(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_ignore_list);

		findViewById(R.id.btn_ignore_list_ok).setOnClickListener(this);
		findViewById(R.id.btn_ignore_list_cancel).setOnClickListener(this);

		preferences = new PreferenceStore(this);

		listType = getIntent().getIntExtra("ignore.list.type.extra.value", 0);

		ignoredItems.clear();

		try {
			activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			packageManager = getPackageManager();
		} catch (Exception e) {
			trackException("IgnoreListActivity::onCreate::m_servMgr:="
					+ e.getMessage());
		}

		adapter = new AppListAdapter(this, listType);
		adapter.loadItems(ignoredItems, preferences, 2);

		listLoaded = false;
		findViewById(R.id.id_ignore_activity_bottom_btns).setVisibility(
				View.INVISIBLE);

		loadApps();
		ListView processlist = (ListView) findViewById(R.id.IngnoreProcesslist);
		processlist.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void loadApps() {
		// The lock covers only creating and starting the thread. The load itself runs on that
		// thread outside the lock.
		synchronized (lock) {

			RefreshTaskThread loadApps = new RefreshTaskThread(this);

			loadApps.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ignore_list_ok: {

			List pkgs = adapter.getIgnoredPackages();

			String ignoredListStr = "";

			// Joins the packages with "|", for example ["a.b", "c.d"] becomes "a.b|c.d". An empty
			// list stores "".
			if (!pkgs.isEmpty()) {
				Iterator it = pkgs.iterator();
				ignoredListStr = "";
				String item;
				while (it.hasNext()) {
					item = (String) it.next();
					if (!ignoredListStr.equals(""))
						ignoredListStr = ignoredListStr + "|" + item;
					else
						ignoredListStr = item;
				}
			}

			// A joined string of 45000 characters or more is not saved. The service start,
			// broadcast and finish below still happen.
			if (ignoredListStr.length() < 45000) {
				String key = "";
				// Only list type 4 has a key. For any other type nothing is stored.
				switch (listType) {
				case 4:
					key = "smart.apps.ignore.list";
					break;
				}

				if (!key.equals(""))
					preferences.putString(key, ignoredListStr);
			}

			// The service is started and the update broadcast sent whether or not anything was
			// stored.
			startService(new Intent(this, SmartBatteryService.class));
			Intent updateIgnoredApps = new Intent();
			updateIgnoredApps
					.setAction("smart.apps.manager.ignore.list.updated.action");
			sendBroadcast(updateIgnoredApps);

			finish();
		}
			break;

		case R.id.btn_ignore_list_cancel:
			finish();
			break;
		}
	}
}
