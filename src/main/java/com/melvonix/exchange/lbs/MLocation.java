/*
 * Plain data holder for one location fix: coordinates, accuracy radius, provider, address parts
 * and a step count, all as public fields set and read by other code.
 */
package com.melvonix.exchange.lbs;

/**
 * 一次定位结果 (place_table 的一行，列见 PlaceDao)
 */
public class MLocation {
	public long time;
	public double Latitude;
	public double Longitude;
	public float Radius;
	/** 定位来源 (provider) */
	public String type;
	public String Address;
	public String City;
	public String CityCode;
	public String Country;
	public String Country_code;
	/** 省 */
	public String Region;
	/** 区 */
	public String Street;
	public String Street_number;
	public int step_length;
}
