/*
 * Base for the Smack IQ providers here, with number parsers that return a default instead of
 * throwing, so one bad field never aborts a whole parse.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.provider.IQProvider;

public abstract class AbstractProvider implements IQProvider {
	

	/**
	 * Any exception, including one from null or non-numeric text, is printed and swallowed; for
	 * example parseInt("x", 0) returns 0.
	 */
	public static int parseInt(String s,int def) {
		int result = def;
		try {
			result = Integer.parseInt(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int parseInt(String s) {
		return parseInt(s, -1);
	}

	public static double parseDouble(String s, int def) {
		double result = def;
		try {
			result = Double.parseDouble(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static double parseDouble(String s) {
		return parseDouble(s, -1);
	}
	
	public static long parseLong(String s, long def) {
		long result = def;
		try {
			// Parses only when Utils.IsNumeric accepts the text, so rejected input returns def
			// without reaching Long.parseLong.
			if(Utils.IsNumeric(s)){
				result = Long.parseLong(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static long parseLong(String s) {
		return parseLong(s, -1L);
	}
}
