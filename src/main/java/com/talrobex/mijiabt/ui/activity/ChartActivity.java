/*
 * Shows a history or realtime chart for one device, chosen by the "mac" intent extra. init reads
 * the MAC, looks the device record up in the Room database and calls showChartFragment, which puts
 * a fresh HistoryChartFragment into flMain. The menu toggles realtime mode and rebuilds the
 * fragment. onDeviceDataChanged appends live readings for the charted MAC to that fragment, and
 * the back button collapses the fragment's bottom sheet before leaving.
 */
package com.talrobex.mijiabt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talrobex.mijiabt.App;
import com.talrobex.mijiabt.R;
import com.talrobex.mijiabt.data.db.AppDatabaseRoom;
import com.talrobex.mijiabt.data.model.BleDevice;
import com.talrobex.mijiabt.data.model.SensorReading;

import app.bluetooth.ui.AdActivity;

import app.device.db.DeviceRecord;

import app.devices.HistoryChartFragment;

import app.ble.AppLog;

import app.ble2.DeviceManager;

public class ChartActivity extends AdActivity {

	/**
	 * MAC from the "mac" extra; stays null when the activity was started without extras.
	 */
	public String deviceMac;
	/**
	 * Record found for deviceMac; null when the lookup failed, in which case no chart is shown.
	 */
	public DeviceRecord device;
	/**
	 * Starts false, so the first chart shown is the history view.
	 */
	public boolean realtime;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// Set a Toolbar to replace the ActionBar.
		setSupportActionBar(findViewById(R.id.toolbar));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.chart);
		init();
	}

	@Override
	public final void applyProFeatures() {
	}

	/**
	 * An empty MAC or an unknown device is logged and returns early, leaving flMain without a
	 * fragment.
	 */
	public final void init() {
		Bundle bundle = getIntent().getExtras();
		final String tag = this.tag;
		if (bundle != null) {
			deviceMac = bundle.getString("mac");
			AppLog.debug(tag, "init: mac='" + deviceMac + "'");
		}
		if (TextUtils.isEmpty(deviceMac)) {
			AppLog.error(tag, "init: mac error", null);
			return;
		}
		device = AppDatabaseRoom.getInstance(this).deviceDao().findByMac(deviceMac);
		if (device == null) {
			AppLog.error(tag, "init: item error", null);
			return;
		}
		showChartFragment();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_chart, menu);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_realtime:
				// Each toggle builds a new fragment, so anything the previous chart held in memory
				// is discarded.
				realtime = !realtime;
				showChartFragment();
				return true;
		}

		return false;
	}

	public final void showChartFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new HistoryChartFragment();
		Bundle arguments = new Bundle();
		arguments.putString("param1", deviceMac);
		// "param3" receives the inverse of realtime, so it is true in history mode.
		arguments.putBoolean("param3", !realtime);
		fragment.setArguments(arguments);
		transaction.replace(R.id.flMain, fragment);
		transaction.commit();
		// The subtitle reads, for example, "History - Kitchen": the device name from
		// App.getDeviceName, the raw MAC when no record was found, or empty text when there is no
		// MAC.
		getSupportActionBar().setSubtitle(String.format(
			"%s - %s", getString(realtime ? R.string.realtime : R.string.history),
			TextUtils.isEmpty(deviceMac) ? "" : (device == null ? deviceMac : App.getDeviceName(device,
				DeviceManager.getInstance().getOrAddDevice(deviceMac).device))));
	}

	@Override
	public final void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flMain);
		if (fragment instanceof HistoryChartFragment) {
			// A bottom sheet that is not collapsed (state 4) is collapsed first
			BottomSheetBehavior behavior = ((HistoryChartFragment)fragment).bottomSheet;
			boolean collapsed;
			if (behavior.getState() != 4) {
				behavior.setState(4);
				collapsed = true;
			} else {
				collapsed = false;
			}
			// The first back press only collapses an open sheet; a back press with the sheet
			// already collapsed leaves the activity.
			if (collapsed) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public final void onDeviceDataChanged(BleDevice device) {
		// Device updates can arrive while the activity is finishing or destroyed; they are ignored
		// then.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		if (device != null) {
			AppLog.debug(tag, "changed");
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flMain);
			if (fragment instanceof HistoryChartFragment) {
				HistoryChartFragment f = (HistoryChartFragment)fragment;
				// Readings are appended only for the charted MAC and only when the fragment is not
				// showing a range. Each reading is stored under its lastSeen timestamp, added to
				// the chart, and then the chart is told its data changed and is redrawn.
				if (TextUtils.equals(device.getAddress(), deviceMac) && !f.showRange) {
					SensorReading reading = device.getLastTempValues();
					final long lastSeen = device.getLastSeen();
					if (reading != null) {
						f.aggregatedReadings.put(lastSeen, reading);
						f.addReading(true, reading, lastSeen);
						f.chart.notifyDataSetChanged();
						f.chart.invalidate();
					}
				}
			}
		}
	}
}
