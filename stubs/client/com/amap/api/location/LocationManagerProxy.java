// Stand-in for the AMap location SDK (com.amap.api.location.LocationManagerProxy): hands requests on
// to android.location.LocationManager (network provider, plus GPS when enabled) and passes each fix
// on as an AMapLocation; an interval that passes without a fix is reported as a fix with an error,
// as the SDK reports a failed location.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	/** The requests of the whole process, so any proxy can remove them. */
	private static final Map<AMapLocationListener, Request> listeners = new HashMap<AMapLocationListener, Request>();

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

	/** One request: Android's listener, and the timer that reports an interval without a fix. */
	private static class Request implements LocationListener, Runnable {
		final Handler handler = new Handler(Looper.getMainLooper());
		final AMapLocationListener listener;
		final String provider;
		final long minTime;

		Request(AMapLocationListener listener, String provider, long minTime) {
			this.listener = listener;
			this.provider = provider;
			this.minTime = minTime;
			handler.postDelayed(this, minTime);
		}

		public void run() {
			handler.postDelayed(this, minTime);
			listener.onLocationChanged(new AMapLocation(new Location(provider), 1));
		}

		/** The fix is named on another thread, then handed on on the main thread if still asked for. */
		public void onLocationChanged(Location location) {
			handler.removeCallbacks(this);
			handler.postDelayed(this, minTime);
			AMapLocation fix = new AMapLocation(location, 0);
			new Thread(() -> {
				fix.geocode();
				handler.post(() -> {
					if (listeners.get(listener) == this) {
						listener.onLocationChanged(fix);
					}
				});
			}).start();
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
	}

	/** The provider name ("lbs") is not Android's; the network provider (and GPS if enabled) is used. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		Request request = new Request(listener, provider, minTime);
		listeners.put(listener, request);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, request);
		if (gpsEnable) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, request);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Request request = listeners.remove(listener);
		if (request != null) {
			request.handler.removeCallbacks(request);
			locationManager.removeUpdates(request);
		}
	}

	/** Stops every request. */
	public void destroy() {
		for (Request request : listeners.values()) {
			request.handler.removeCallbacks(request);
			locationManager.removeUpdates(request);
		}
		listeners.clear();
	}
}
