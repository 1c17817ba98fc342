/*
 * Tracks the device's position through the network and GPS providers. The constructor runs
 * getLocation once. Each call registers this object for updates from every enabled provider and
 * keeps the newest last known fix. onLocationChanged then overwrites the stored location with each
 * update until stopUsingGPS unregisters this object.
 */
package it.telvevia.user.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The user's position from the network and GPS providers, kept up to date while in use.
 */
public class GPSTracker implements LocationListener {

	/**
	 * Each provider is asked for updates with a minimum interval of 60 000 ms and a minimum move
	 * of 10 m.
	 */
	private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		getLocation();
	}

	/**
	 * The newest known position, or null when no provider is on or none has a fix.
	 */
	public Location getLocation() {
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				if (!locationManager.isProviderEnabled(provider)) {
					continue;
				}
				locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				Location last = locationManager.getLastKnownLocation(provider);
				// A fix replaces the stored one only if it is newer. If the network fix is stamped
				// 1000 ms and the GPS fix 5000 ms, the GPS fix is kept, whichever provider is read
				// first.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// A missing location permission or an unknown provider skips only that provider;
				// the loop goes on to the next one.
				DebugLog.e("Location provider " + provider + ": " + e.getMessage());
			}
		}
		return location;
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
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
}
