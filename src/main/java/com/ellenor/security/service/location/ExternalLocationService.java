/*
 * Bound service that, from onCreate, asks the location manager for updates from its best provider,
 * enabled or not. It removes them in onDestroy. A client binds, reaches the service through
 * LocalBinder.getService and sets its ExternalLocationListener. Each fix is forwarded to that
 * single listener, and fixes that come before one is set are dropped. The status and provider
 * callbacks do nothing.
 */
package com.ellenor.security.service.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.ellenor.security.service.ConfigurationLoader;

/**
 * Bound service that hands the location manager's updates, at the configured interval, to its
 * listener.
 */
public class ExternalLocationService extends Service implements LocationListener {

	private final IBinder binder = new LocalBinder();
	private LocationManager locationManager;
	private ExternalLocationListener externalLocationListener;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A provider that is switched off starts delivering once it is switched on.
		String provider = locationManager.getBestProvider(new Criteria(), false);
		// requestLocationUpdates reads the interval as a minimum time in milliseconds. The minimum
		// distance of 0 lets every move through.
		locationManager.requestLocationUpdates(provider, ConfigurationLoader.getInstance().getExternalLocationUpdateInterval(), 0, this);
	}

	@Override
	public void onDestroy() {
		// Without this, the manager would keep calling the destroyed service.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * A later call replaces the listener, and null stops the forwarding.
	 */
	public void setExternalLocationListener(ExternalLocationListener externalLocationListener) {
		this.externalLocationListener = externalLocationListener;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (externalLocationListener != null) {
			externalLocationListener.onLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public class LocalBinder extends Binder {
		public ExternalLocationService getService() {
			return ExternalLocationService.this;
		}
	}

	public interface ExternalLocationListener {
		void onLocation(Location location);
	}
}
