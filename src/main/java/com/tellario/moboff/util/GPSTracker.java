package com.tellario.moboff.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;

import com.tellario.moboff.MainActivity;

@SuppressLint("Registered")
public class GPSTracker extends Service {

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 10; // 10 seconds
	private static final long MIN_TIME_BW_UPDATES_GPS = 1000 * 10; // 10 seconds

	// declaring a Location Manager
	private final LocationManager locationManager;

	private boolean isGPSEnabled = false; // flag for GPS status
	private boolean isNetworkEnabled = false; // flag for network status

	private final MainActivity mContext;
	/**
	 * Static, so the last fixes are shared by all instances and readable through getLocation
	 * without an instance.
	 */
	private static Location gpsLocation; // location
	private static Location networkLocation; // location

	private ProviderListener gpsListener;
	private ProviderListener networkListener;


	public GPSTracker(MainActivity context) {
		mContext = context;
		locationManager = (LocationManager) mContext
				.getSystemService(LOCATION_SERVICE);
	}


	public void resume() {
		try {
			gpsListener = new ProviderListener(LocationManager.GPS_PROVIDER);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES_GPS,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, gpsListener);

			networkListener = new ProviderListener(LocationManager.NETWORK_PROVIDER);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, networkListener);

			// if we have at least one location, fire the change callback
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			ProviderListener listener = gpsListener;
			// Prefers the last GPS fix and falls back to the network one, each delivered through
			// its own provider's listener. If neither exists, nothing is delivered until a
			// provider reports.
			if(location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				listener = networkListener;
			}
			if(location != null) {
				listener.onLocationChanged(location);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both flags start false and change only through provider callbacks, so this is false until a
	 * provider reports.
	 */
	public boolean isLocationEnabled() {
		return isGPSEnabled || isNetworkEnabled;
	}

	public void pause() {
		// A listener that resume never created has nothing to remove.
		if(locationManager != null) {
			if(gpsListener != null) {
				locationManager.removeUpdates(gpsListener);
			}
			if(networkListener != null) {
				locationManager.removeUpdates(networkListener);
			}
		}
	}

	/**
	 * The GPS fix wins over the network fix. Returns null when neither provider has delivered one.
	 */
	public static Location getLocation() {
		return gpsLocation != null ? gpsLocation : networkLocation;
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public class ProviderListener implements LocationListener {

		private String type = "";

		public ProviderListener(String _type) {
			this.type = _type;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (LocationManager.GPS_PROVIDER.equals(type)) {
				gpsLocation = location;
			} else {
				networkLocation = location;
			}
			mContext.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(type)) {
				// The last GPS fix, if any, moves to networkLocation, so getLocation keeps
				// returning it after GPS goes off.
				if(gpsLocation != null) {
					networkLocation = gpsLocation;
				}
				gpsLocation = null;
				isGPSEnabled = false;
			} else {
				isNetworkEnabled = false;
			}
			mContext.onProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(type)) {
				isGPSEnabled = true;
			} else {
				isNetworkEnabled = true;
			}
			mContext.onProviderEnabled(provider);

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (LocationManager.GPS_PROVIDER.equals(type)) {
				// out of service
				if (status == LocationProvider.OUT_OF_SERVICE) {
					if (gpsLocation != null) {
						networkLocation = gpsLocation;
					}
					gpsLocation = null;
				}
				// A temporarily unavailable status still counts as enabled.
				isGPSEnabled = status != LocationProvider.OUT_OF_SERVICE;
			} else {
				isNetworkEnabled = status != LocationProvider.OUT_OF_SERVICE;
			}
			mContext.onStatusChanged(provider, status, extras);
		}
	}
}
