/*
 * Describes a circular area where a user stays, with a centre, an average time-of-day span, a
 * visit count and a list of sample points, and tests whether a location falls inside it.
 */
package com.melvonix.exchange.info;

import com.melvonix.exchange.lbs.GeoUtils;
import com.melvonix.exchange.lbs.MLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 活动范围
 *
 */
public class ActiveAreaInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public long startTime;
	public long lastTime;
	public int number;
	public int radius;
	public double lon;
	public double lat;
	
	public float frequency;
	
	public float getFrequency()
	{
		// Hours between startTime and lastTime plus the visit count: a 7,200,000 ms span with
		// number 3 gives 2 + 3 = 5.
		return (lastTime - startTime) / 1000f / 3600f + number;
	}
	
	public ArrayList<MLocation> points=new ArrayList<>();

	public boolean isAvailable() {
		if (lat>0 && lon>0 && startTime>0 && lastTime>0) return true;
		else return false;
	}

	public boolean isInclude(MLocation location) {
		if (isAvailable()) {
			float distance=(float) (GeoUtils.DistanceOfTwoPoints(lon, lat, location.Longitude, location.Latitude,
					GeoUtils.GaussSphere.Beijing54)/1000f);
			// The match radius is location.Radius / 500, clamped to 0.3..1, so a Radius of 100
			// gives 0.3 and 800 gives 1.
			float radius=location.Radius/500f;
			if (radius<0.3) radius=0.3f;
			else if (radius>1f) radius=1f;

			if (distance<radius) return true;
		}
		return false;
	}
}
