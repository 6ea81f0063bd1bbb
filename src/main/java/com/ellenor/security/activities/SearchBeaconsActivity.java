/*
 * Runs a BLE scan from onStart and lists each device found once. The scan stops when a delayed
 * runnable fires after the configured search period, or in onStop, whichever comes first. Scan
 * results arrive on a Bluetooth callback thread and are posted to the UI thread, where they change
 * the devices list that backs the adapter. A tapped device is passed as a whole to
 * DetailBeaconActivity, and this screen closes.
 */
package com.ellenor.security.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellenor.security.R;
import com.ellenor.security.activities.support.BaseActivity;
import com.ellenor.security.service.ConfigurationLoader;
import com.ellenor.security.util.AnalyticsUtil;
import com.ellenor.security.util.DeviceUtils;
import com.ellenor.security.view.BeaconLazyAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Scans for BLE tags for the configured period and lists each one once. A tap opens it as a new
 * beacon.
 */
public class SearchBeaconsActivity extends BaseActivity implements BluetoothAdapter.LeScanCallback {

	private static final String TAG = SearchBeaconsActivity.class.getSimpleName();

	/**
	 * Changed only on the UI thread, inside onLeScan's posted runnable, because the adapter reads
	 * it while drawing.
	 */
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private final Handler handler = new Handler();
	private final Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};
	private BeaconLazyAdapter adapter;
	private BluetoothAdapter bluetoothAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_beacons);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		adapter = new BeaconLazyAdapter(this, devices);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchBeaconsActivity.this, DetailBeaconActivity.class);
				// BluetoothDevice is Parcelable, so the device itself travels as the extra.
				intent.putExtra(DetailBeaconActivity.BEACON_PARAMETER, devices.get(position));
				startActivity(intent);
				// Finishing takes the scan screen off the back stack, so leaving the detail screen
				// does not come back here. onStop then stops the scan.
				finish();
			}
		});

		conditionalHeader();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtil.getInstance().startActivity(this);
		if (DeviceUtils.isBluetoothOff()) {
			DeviceUtils.powerOnBluetooth();
		}
		Log.i(TAG, "Starting BLE scan");
		bluetoothAdapter.startLeScan(this);
		// The period is in seconds. For example, a period of 10 posts the stop 10000 ms later.
		handler.postDelayed(stopScanRunnable, TimeUnit.SECONDS.toMillis(ConfigurationLoader.getInstance().getSearchScanPeriod()));
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtil.getInstance().stopActivity(this);
		stopScan();
	}

	private void stopScan() {
		// Removing the pending stop keeps a scan stopped by onStop from being stopped again later.
		// When the runnable itself calls this, the removal does nothing.
		handler.removeCallbacks(stopScanRunnable);
		bluetoothAdapter.stopLeScan(this);
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Results come on a Bluetooth thread, and the list and its adapter are only touched on the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// BluetoothDevice equality is by address.
				if (!devices.contains(device)) {
					devices.add(device);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
}
