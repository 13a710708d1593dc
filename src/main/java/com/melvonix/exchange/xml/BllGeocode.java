/*
 * Asks a web geocoding service for the address of a latitude and longitude, then writes the parsed
 * parts into the given MLocation. GetData builds the request with the device language, keeps the
 * location and passes the response stream to Read, which calls StartTag for each opening tag. Only
 * the first result element is used, because EndTag sets isEnd when it closes.
 */
package com.melvonix.exchange.xml;

import android.content.Context;

import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.utils.HttpUtil;

import java.io.Serializable;
import java.util.Locale;

/**
 * 经纬度转地址
 * 
 *
 */
public class BllGeocode extends BllXmlPull implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Becomes true when the first result closes, so tags in any later result are ignored.
	 */
	boolean isEnd;
	/**
	 * Holds the latest long_name so that a following type tag can assign it.
	 */
	String long_name;
	private MLocation mLocation;

	public void GetData(Context mContext, MLocation location) throws Exception {
		Locale locale = mContext.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		String urlString = "http://maps.googleapis.com/maps/api/geocode/xml?sensor=true&latlng="
				+ location.Latitude + "," + location.Longitude + "&language=" + language;
		mLocation = location;
		Read(HttpUtil.postData(mContext, urlString));
	}

	@Override
	public void StartTag() throws Exception {
		if (!isEnd) {
			// 标记开始
			if (isName("formatted_address"))
				mLocation.Address = getText();
			else if (isName("long_name"))
				long_name = getText();
			else if (isName("type")) {
				String type = getText();
				// Each type tag sends the preceding long_name to one field; for example, long_name
				// "X" followed by type "locality" sets City to "X".
				if (type.equals("sublocality"))
					mLocation.Street = long_name;
				if (type.equals("locality"))
					mLocation.City = long_name;
				if (type.equals("administrative_area_level_1"))
					mLocation.Region = long_name;
				if (type.equals("country"))
					mLocation.Country = long_name;
			}
		}
	}

	@Override
	public void EndTag() {
		if (isName("result"))
			isEnd = true;
	}

	@Override
	public int getSize() {
		return 0;
	}
}
