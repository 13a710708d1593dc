// Stand-in for the AMap location SDK (com.amap.api.location.AMapLocation): an Android fix as the app
// receives it, or a failed location (an error code). A fix's address parts come from a reverse
// geocode of its coordinates, asked over HTTP of the outside services' stand-in (its geocoding
// service, which names the nearest place of stubs/data/places.txt); they stay empty if that fails.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AMapLocation extends Location {

	private final int errorCode;
	private String country = "", province = "", city = "", district = "", address = "";

	/** errorCode 0: a fix from Android's LocationManager; otherwise no fix came in the interval. */
	public AMapLocation(Location location, int errorCode) {
		super(location);
		this.errorCode = errorCode;
	}

	/** Names the place of this fix (a network request: not on the main thread). */
	void geocode() {
		String url = "http://maps.googleapis.com/maps/api/geocode/xml?latlng=" + getLatitude() + "," + getLongitude();
		try (InputStream in = new URL(url).openStream()) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("<formatted_address>(.*?)</formatted_address>").matcher(xml);
			address = m.find() ? m.group(1) : "";
			m = Pattern.compile("<long_name>(.*?)</long_name>\\s*<type>(.*?)</type>").matcher(xml);
			while (m.find()) {
				switch (m.group(2)) {
				case "country": country = m.group(1); break;
				case "administrative_area_level_1": province = m.group(1); break;
				case "locality": city = m.group(1); break;
				case "sublocality": district = m.group(1); break;
				}
			}
		} catch (Exception e) {
			// no answer: the address parts stay empty
		}
	}

	public AMapLocException getAMapException() {
		return new AMapLocException(errorCode);
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}

	public String getCityCode() {
		return "";
	}
}
