// Stand-in for the AMap location SDK (com.amap.api.location.LocationManagerProxy): hands requests on
// to android.location.LocationManager (network provider, plus GPS when enabled) and passes each fix
// on as an AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	/** The requests of the whole process, so any proxy can remove them. */
	private static final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private final LocationManager locationManager;
	private boolean gpsEnable;

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/** The provider name ("lbs") is not Android's; the network provider (and GPS if enabled) is used. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener androidListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		listeners.put(listener, androidListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, androidListener);
		if (gpsEnable) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, androidListener);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener androidListener = listeners.remove(listener);
		if (androidListener != null) {
			locationManager.removeUpdates(androidListener);
		}
	}

	/** Stops every request. */
	public void destroy() {
		for (LocationListener androidListener : listeners.values()) {
			locationManager.removeUpdates(androidListener);
		}
		listeners.clear();
	}
}
