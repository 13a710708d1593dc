// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocation): an Android fix as the app
// receives it. The stand-in does no reverse geocoding, so the address parts are empty.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	/** Fixes come only from Android's LocationManager, so none carries an error. */
	public AMapLocException getAMapException() {
		return new AMapLocException(0);
	}

	public String getCountry() {
		return "";
	}

	public String getProvince() {
		return "";
	}

	public String getCity() {
		return "";
	}

	public String getDistrict() {
		return "";
	}

	public String getAddress() {
		return "";
	}

	public String getCityCode() {
		return "";
	}
}
