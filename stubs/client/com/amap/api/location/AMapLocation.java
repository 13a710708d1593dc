// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocation): an Android fix as the app
// receives it, or a failed location (an error code). The stand-in does no reverse geocoding, so the
// address parts are empty.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private final int errorCode;

	/** errorCode 0: a fix from Android's LocationManager; otherwise no fix came in the interval. */
	public AMapLocation(Location location, int errorCode) {
		super(location);
		this.errorCode = errorCode;
	}

	public AMapLocException getAMapException() {
		return new AMapLocException(errorCode);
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
