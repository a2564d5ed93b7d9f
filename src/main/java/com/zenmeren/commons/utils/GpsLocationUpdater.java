package com.zenmeren.commons.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the device's latest position. Creating it does nothing; start() asks the GPS and network
 * providers for updates (only with ACCESS_FINE_LOCATION granted) until stop().
 */
public class GpsLocationUpdater implements LocationListener {

	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 50;

	private final Context context;
	private Location currentLocation;
	private boolean started;

	public GpsLocationUpdater(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * @return false when the permission is missing or there is no location service
	 */
	public synchronized boolean start() {
		LocationManager manager = getLocationManager();
		if (started || manager == null || !hasPermission()) {
			return started;
		}
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (manager.getAllProviders().contains(provider)) {
				manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
				onLocationChanged(manager.getLastKnownLocation(provider));
				started = true;
			}
		}
		return started;
	}

	public synchronized void stop() {
		LocationManager manager = getLocationManager();
		if (started && manager != null) {
			manager.removeUpdates(this);
		}
		started = false;
	}

	/**
	 * The newest position known, or null.
	 */
	public synchronized Location getCurrentLocation() {
		return currentLocation;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location != null && (currentLocation == null || location.getTime() >= currentLocation.getTime())) {
			currentLocation = location;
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

	private boolean hasPermission() {
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
