/*
 * Shows the saved beacons in a list and keeps the rows redrawn from the tags' connection events.
 * onCreate first checks activation: a user who is not activated is sent to ActivationActivity, and
 * the activity finishes before any view or adapter exists. While resumed, the activity is a
 * broadcast delegate of each saved beacon's device. Every event except ACTION_DATA_AVAILABLE
 * redraws the list on the UI thread. A tapped row opens DetailBeaconActivity with that beacon's
 * MAC, and the add button opens the scan screen.
 */
package com.ellenor.security.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellenor.security.ApplicationController;
import com.ellenor.security.R;
import com.ellenor.security.activities.support.BaseActivity;
import com.ellenor.security.mybeacons.MyBeacon;
import com.ellenor.security.util.AnalyticsUtil;
import com.ellenor.security.view.MyBeaconLazyAdapter;
import com.pelmefen.antilost.kevin.ble.BLEDevice;

/**
 * The launcher: lists the saved beacons. A user who is not activated is sent to the activation
 * screen instead.
 */
public class MyBeaconsActivity extends BaseActivity implements BLEDevice.PelmeFenBroadcastReceiver {

	private static final String TAG = MyBeaconsActivity.class.getSimpleName();

	private ApplicationController applicationController;
	private MyBeaconLazyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationController = (ApplicationController) getApplication();

		if (!applicationController.isUserActivated()) {
			Log.i(TAG, "User not activated, navigating to activation");
			startActivity(new Intent(this, ActivationActivity.class));
			// Finishing inside onCreate makes Android go straight to onDestroy, so onResume, which
			// uses adapter, is never reached on this path.
			finish();
			return;
		}

		setContentView(R.layout.my_beacons);

		// The adapter is built over the repository's beacon list as returned here, and
		// notifyDataSetChanged redraws from it.
		adapter = new MyBeaconLazyAdapter(this, applicationController.getBeaconRepository().getMyBeacons());
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyBeaconsActivity.this, DetailBeaconActivity.class);
				// The beacon is looked up again by the row's position in the repository's current
				// list, and only its MAC is passed on.
				intent.putExtra(DetailBeaconActivity.MY_BEACON_MAC_PARAMETER,
						applicationController.getBeaconRepository().getMyBeacons().get(position).getMac());
				startActivity(intent);
			}
		});

		View buttonAddBeacon = findViewById(R.id.button_addbeacon);
		buttonAddBeacon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "Navegando a Add Beacon");
				startActivity(new Intent(MyBeaconsActivity.this, SearchBeaconsActivity.class));
			}
		});

		conditionalHeader();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtil.getInstance().startActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removed in onStop, so the rows follow the connections only while the list is shown.
		for (MyBeacon myBeacon : applicationController.getBeaconRepository().getMyBeacons()) {
			applicationController.getAntilostDevice(myBeacon.getMac()).addBLEBroadcastDelegate(this);
		}
		// While stopped, the activity was no delegate and missed events, so the rows are redrawn
		// once on return.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtil.getInstance().stopActivity(this);
		for (MyBeacon myBeacon : applicationController.getBeaconRepository().getMyBeacons()) {
			applicationController.getAntilostDevice(myBeacon.getMac()).removeBLEBroadcastDelegate(this);
		}
	}

	@Override
	public void onPelmeFenReceive(Context context, Intent intent, String mac, String uuid) {
		// RSSI, key and battery packets arrive often and are not needed to redraw the rows.
		// Connects and disconnects are.
		if (!BLEDevice.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
			// BLEDevice already delivers on the main looper, where runOnUiThread runs the redraw
			// at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
