/*
 * Looks up the device location and reports it through a LocationListener. getBAIDUPlacename first
 * reuses a recent fix cached by PlaceDao. Otherwise it starts an AMap request handled by the
 * app-wide MyLocationListenner. If that request fails, it falls back to getNetPlacename, which
 * uses the platform network provider. That fallback fills one shared MLocation, geocodes it in the
 * background with analyzePlace, and gives up through a 20-second timeout if no coordinates arrive.
 */
package com.melvonix.exchange.lbs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.LocationManagerProxy;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.xml.BllGeocode;

/**
 * LBS相关的工具类
 */
public class LBSUtil {

	/**
	 * Both lookup paths deliver their result through this callback pair.
	 */
	public interface LocationListener {

		void onLocationSuccess(MLocation mLocation);

		void onLocationFail();

	}

	public static final String[] wapType = { "cmwap", "Uniwap", "ctwap", "3gwap" };

	/**
	 * 获取位置信息
	 * 
	 * @param context
	 * @param listener
	 */
	public static void getBAIDUPlacename(final Context context, final LocationListener listener) {
		MLocation location = PlaceDao.getInstance(context).getLastLocation();
		// The cache is reused only when the fix time is less than 240000 ms old: a fix from 3
		// minutes ago (180000 ms) is returned at once, while one from 4 minutes ago starts a new
		// request.
		if (location != null && System.currentTimeMillis() - location.time < 4 * 60 * 1000) {
			if (listener != null) {
				listener.onLocationSuccess(location);
			}
			Log.d("百度Location", "如果5分钟内有定位过,直接返回");
		} else {
			// This wrapper, not the caller's listener, is what gets registered, so an AMap failure
			// leads to the network-provider fallback before the caller hears anything.
			LocationListener mLocationListener = new LocationListener() {
				@Override
				public void onLocationSuccess(MLocation mLocation) {
					if (listener != null) {
						listener.onLocationSuccess(mLocation);
					}
				}

				@Override
				public void onLocationFail() {
					if (listener != null) {
						getNetPlacename(context, listener);
					}
				}
			};

			LocationManagerProxy mLocationManagerProxy = LocationManagerProxy.getInstance(context);
			mLocationManagerProxy.setGpsEnable(false);
			// The listener is a single instance held by App, so an earlier registration is removed
			// first to keep one subscription. open() then resets the start time that its 10-second
			// windows are measured from.
			MyLocationListenner mListenner = App.getInstance().getMyLocationListenner();
			if (mListenner.isOpen()) {
				mLocationManagerProxy.removeUpdates(mListenner);
			}
			mListenner.open();

			// Asks the proxy for updates from the "lbs" provider, at most every 3000 ms and with a
			// 5 metre minimum distance.
			mLocationManagerProxy.requestLocationData("lbs", 3 * 1000, 5, mListenner);

			if (mLocationListener != null) {
				// Each call appends another listener, and the list is cleared only by stop().
				mListenner.setLocationListener(mLocationListener);
			}
		}
	}

	public static void getNetPlacename(final Context context, final LocationListener mLocationListener) {
		// Shared by the update listener, the AsyncTask and the timeout Runnable; coordinates still
		// at 0 mean no fix has arrived.
		final MLocation mLocation = new MLocation();
		try {
			// 获取地理位置管理器
			final LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			// 创建一个位置监听器
			final android.location.LocationListener locationListener = new android.location.LocationListener() {

				// 实现位置监听方法
				@Override
				public void onLocationChanged(Location location) {
					// 当位置改变，是调用
					if (location != null) {
						mLocation.Latitude = location.getLatitude();
						mLocation.Longitude = location.getLongitude();
						// A reading with either coordinate exactly 0 counts as no fix, so updates
						// keep coming.
						if (mLocation.Latitude != 0 && mLocation.Longitude != 0) {
							// 如果获取到经纬度后不要忘了取消对位置监听
							locationManager.removeUpdates(this);

							// 耗时操作
							new AsyncTask<Object, Object, Object>() {
								@Override
								protected Object doInBackground(Object... params) {
									// Geocoding runs off the main thread. Its exceptions are
									// swallowed in analyzePlace, so success is still reported with
									// only the coordinates filled in.
									analyzePlace(context, mLocation);
									return null;
								}

								protected void onPostExecute(Object result) {
									super.onPostExecute(result);
									// onPostExecute runs on the UI thread, so the caller receives
									// the result there.
									mLocationListener.onLocationSuccess(mLocation);
								}
							}.execute("");
						}
					}
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
				// 位置监听器代码写完
			};
			// 使用网络运营商提供的定位功能，并配置位置监听器
			// 检测是否有网络定位功能
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// 设备有网络定位功能
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
				// 获取一个Handler
				Handler mHandler = new Handler();
				// 延迟20秒
				mHandler.postDelayed(new Runnable() {
					public void run() {
						// 在handler中取消位置监听
						locationManager.removeUpdates(locationListener);
						// If a fix came in before the 20000 ms delay, success is reported by the
						// AsyncTask instead and nothing is sent here.
						if (mLocation.Latitude == 0 || mLocation.Longitude == 0) {
							mLocationListener.onLocationFail();
						}
					}
				}, 20000);
			} else {
				// With the network provider switched off, failure is reported at once.
				mLocationListener.onLocationFail();
			}
		} catch (Exception e) {
			// Setup errors also end in failure, such as a SecurityException without location
			// permission, or new Handler() on a thread that has no Looper.
			mLocationListener.onLocationFail();
		}
	}

	/**
	 * Blocks while BllGeocode fills in the MLocation, so callers run it off the main thread;
	 * errors are printed and not rethrown.
	 */
	public static void analyzePlace(Context context, MLocation mLocation) {
		try {
			BllGeocode bllGeocode = new BllGeocode();
			bllGeocode.GetData(context, mLocation);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
