/*
 * Computes the distance between two points on a reference ellipsoid. It first finds the central
 * angle on the sphere of reduced latitudes, then applies a flattening correction scaled by the
 * semi-major axis.
 */
package com.melvonix.exchange.lbs;

/**
 * 椭球面上两点间的距离
 */
public class GeoUtils {

	/** 参考椭球: 长半轴 a (米) 与扁率 f */
	public enum GaussSphere {
		/** 克拉索夫斯基椭球 */
		Beijing54(6378245.0, 1 / 298.3);

		final double a;
		final double f;

		GaussSphere(double a, double f) {
			this.a = a;
			this.f = f;
		}
	}

	/**
	 * 两点间的大地线长度 (米)，用 Lambert 公式 (几千公里内误差约十米)。经纬度单位为度。
	 */
	public static double DistanceOfTwoPoints(double lon1, double lat1, double lon2, double lat2, GaussSphere gs) {
		// 归化纬度
		double b1 = Math.atan((1 - gs.f) * Math.tan(Math.toRadians(lat1)));
		double b2 = Math.atan((1 - gs.f) * Math.tan(Math.toRadians(lat2)));
		double dLon = Math.toRadians(lon2 - lon1);
		// 归化纬度球面上的中心角
		double h = Math.pow(Math.sin((b2 - b1) / 2), 2) + Math.cos(b1) * Math.cos(b2) * Math.pow(Math.sin(dLon / 2), 2);
		// Rounding can push h slightly above 1. Clamping it keeps asin from returning NaN.
		double sigma = 2 * Math.asin(Math.sqrt(Math.min(1, h)));
		// Identical points give sigma 0. Returning early avoids dividing by sin(sigma / 2), which
		// would be zero in y.
		if (sigma == 0) {
			return 0;
		}
		double p = (b1 + b2) / 2;
		double q = (b2 - b1) / 2;
		double x = (sigma - Math.sin(sigma)) * Math.pow(Math.sin(p) * Math.cos(q) / Math.cos(sigma / 2), 2);
		double y = (sigma + Math.sin(sigma)) * Math.pow(Math.cos(p) * Math.sin(q) / Math.sin(sigma / 2), 2);
		return gs.a * (sigma - gs.f / 2 * (x + y));
	}
}
