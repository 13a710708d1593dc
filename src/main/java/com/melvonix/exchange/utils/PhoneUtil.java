/*
 * Reads device identifiers for account creation: the telephony device ID, the wlan0 MAC address
 * from sysfs and the Serial line of /proc/cpuinfo. Each is returned as null when it cannot be
 * read.
 */
package com.melvonix.exchange.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备标识，用于生成账号 (Utils.getAccount)；取不到时返回 null
 */
public class PhoneUtil {

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** wlan0 的 MAC 地址 */
	public static String getMac() {
		return readLine("/sys/class/net/wlan0/address", null);
	}

	/** /proc/cpuinfo 中的 Serial (全 0 视为没有) */
	public static String getCpuinfo() {
		String serial = readLine("/proc/cpuinfo", "Serial");
		if (serial == null || serial.matches("0*")) {
			return null;
		}
		return serial;
	}

	/** 第一行，或以 key 开头那一行冒号后的值 */
	private static String readLine(String file, String key) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (key == null) {
						return line.trim();
					}
					// Only a line with a colon after its start counts: "Serial : 1a2b" yields
					// "1a2b".
					if (line.startsWith(key) && line.indexOf(':') > 0) {
						return line.substring(line.indexOf(':') + 1).trim();
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
		}
		// Reached when the file is missing or unreadable, or has no matching line; every exception
		// is swallowed.
		return null;
	}
}
