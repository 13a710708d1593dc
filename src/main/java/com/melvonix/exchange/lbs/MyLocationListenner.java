/*
 * Receives AMap location callbacks for requests started by LBSUtil. It turns an accepted fix into
 * an MLocation, stores it through PlaceDao and sends it to every registered
 * LBSUtil.LocationListener. The expected order is open(), then the proxy request, then
 * setLocationListener. stop() ends each round by clearing the listeners and the open flag, and by
 * unregistering from and destroying the proxy.
 */
package com.melvonix.exchange.lbs;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.utils.Log;

import java.util.ArrayList;

/*
 * 定位SDK回调函数实现类,此函数接收定位API返回的定位消息
 */
public class MyLocationListenner implements AMapLocationListener {

	/**
	 * Filled by setLocationListener and emptied only by stop().
	 */
	ArrayList<LBSUtil.LocationListener> listeners = new ArrayList<LBSUtil.LocationListener>();
	private boolean isOpen = false;
	/**
	 * Set by open(). When it is 0, the elapsed time is huge, so both 10-second checks count as
	 * already passed.
	 */
	private long start_date = 0;

	public void setLocationListener(LBSUtil.LocationListener mLocationListener) {
		listeners.add(mLocationListener);
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void open() {
		isOpen = true;
		start_date = System.currentTimeMillis();
	}

	public void stop() {
		start_date = 0;
		listeners.clear();
		isOpen = false;
		LocationManagerProxy.getInstance(App.getInstance()).removeUpdates(this);
		// Unregistering and destroying the proxy means updates end after one success or one
		// reported failure.
		LocationManagerProxy.getInstance(App.getInstance()).destroy();
	}

	/**
	 * Fixes arrive only through the AMapLocation overload below; this one is left empty.
	 */
	@Override
	public void onLocationChanged(Location arg0) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null && location.getAMapException().getErrorCode() == 0) {
			// Example: a fix with 150 m accuracy 4 s after open() is skipped, the same fix at 12 s
			// is accepted, and one with 80 m accuracy is accepted at any time.
			if (location.getAccuracy() > 100 && System.currentTimeMillis() - start_date < 10000) {
				Log.d("location", "定位误差过大，并且定位时间小于10秒，则继续定位");
			} else {
				MLocation mlocation = new MLocation();
				mlocation.Latitude = location.getLatitude();
				mlocation.Longitude = location.getLongitude();
				mlocation.Radius = location.getAccuracy();
				mlocation.type = location.getProvider();
				mlocation.time = location.getTime();
				if (location.getCity() != null) {
					mlocation.City = location.getCity();
				}
				// Cuts a trailing 市 from the city name.
				if (mlocation.City.endsWith("市")) {
					mlocation.City = mlocation.City.substring(0, mlocation.City.length() - 1);
				}
				// String concatenation turns a null value into the text "null" instead of leaving
				// null.
				mlocation.Country = "" + location.getCountry();
				mlocation.Region = "" + location.getProvince();

				mlocation.Street = "" + location.getDistrict();
				mlocation.Address = "" + location.getAddress();
				mlocation.CityCode = location.getCityCode();
				// 定位成功回调信息，设置相关消息
				PlaceDao.getInstance(App.getInstance()).addLocationInfo(mlocation);
				for (LBSUtil.LocationListener l : listeners) {
					l.onLocationSuccess(mlocation);
				}
				Log.d("location", mlocation.toString());
				// Called after notifying, so each round delivers at most one success.
				stop();
			}
		} else {
			// Errors within 10000 ms of open() are ignored. After that, the listeners are told of the
			// failure (LBSUtil then tries the platform network provider) and stop() drops them.
			if (System.currentTimeMillis() - start_date > 10000) {
				for (LBSUtil.LocationListener l : listeners) {
					l.onLocationFail();
				}
				stop();
				Log.d("location", "10秒以上还无法获取到位置，则定位失败");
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
}
