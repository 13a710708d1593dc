/*
 * Reads and writes per-app settings. These cover shielded user ids and media ids, kept as
 * delimited strings and cached in static fields, and notification flags copied between preferences
 * and the App singleton. They also cover last-check timestamps, a two-part certificate, saved
 * network info, unread counters, an exchange triple and a music track. An in-memory blacklist set
 * sits beside them and is not written to preferences here. Every accessor fetches the preferences
 * again on each call, so none depends on another having run first.
 */
package com.melvonix.exchange.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.info.NetInfo;

import java.util.HashSet;

/**
 * Every value lives in the private "melvonix" preferences, and each write is committed synchronously.
 */
public class PersistenceDataUtil {
	/**
	 * Lives only for the process. AddBlacklist ignores an uid that is already present.
	 */
	public static HashSet<String> blacklistSet = new HashSet<String>();

	public static boolean isBlacklist(String uid) {
		return blacklistSet.contains(uid);
	}

	public static void AddBlacklist(String uid) {
		if (!blacklistSet.contains(uid)) {
			blacklistSet.add(uid);
		}
	}

	/**
	 * Cache of the "Shield" value, null until the first isShield call. The value is stored as
	 * "id1,id2,", with a comma after every id.
	 */
	static String shieldIDS = null;

	public static boolean isShield(Context context, String uid) {
		boolean bool = false;
		try {
			if (shieldIDS != null)
				bool = ("," + shieldIDS).contains("," + uid + ",");
			else {
				SharedPreferences shareData = context.getSharedPreferences(
						"melvonix", Activity.MODE_PRIVATE);
				shieldIDS = shareData.getString("Shield", "");
				bool = ("," + shieldIDS).contains("," + uid + ",");
			}
		} catch (Exception e) {
		}
		return bool;
	}

	public static void addShield(Context context, String uid) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		String ids = shareData.getString("Shield", "");
		// Appends only an id that is not already present. It then refreshes the cache so that
		// isShield sees the id at once.
		if (!("," + ids).contains("," + uid + ",")) {
			ids = ids + uid + ",";
			SharedPreferences.Editor editor = shareData.edit();
			editor.putString("Shield", ids);
			editor.commit();
			shieldIDS = ids;
		}
	}

	/**
	 * Clears every shielded id, not a single one.
	 */
	public static void removeShield(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString("Shield", "");
		editor.commit();
		shieldIDS = "";
	}

	/**
	 * Media ids are stored as "[id1][id2]"; the brackets keep "1" from matching inside "[12]".
	 */
	public static String shieldMedias = null;

	public static boolean isShieldMedias(Context context, String mediaId) {
		boolean bool = false;
		try {
			// Unlike the shieldIDS check, an empty cache counts as not loaded, so an empty list is
			// read from preferences again on every call.
			if (!Utils.isEmpty(shieldMedias))
				bool = shieldMedias.contains("[" + mediaId + "]");
			else {
				SharedPreferences shareData = context.getSharedPreferences(
						"melvonix", Activity.MODE_PRIVATE);
				shieldMedias = shareData.getString("shieldMedias", "");
				bool = shieldMedias.contains("[" + mediaId + "]");
			}
		} catch (Exception e) {
		}
		return bool;
	}

	public static void addShieldMedias(Context context, String mediaId) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		String ids = shareData.getString("shieldMedias", "");
		if (!ids.contains("[" + mediaId + "]")) {
			ids = ids + "[" + mediaId + "]";
			SharedPreferences.Editor editor = shareData.edit();
			editor.putString("shieldMedias", ids);
			editor.commit();
			shieldMedias = ids;
		}
	}

	public static void removeShieldMedias(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString("shieldMedias", "");
		editor.commit();
		shieldMedias = "";
	}

	/**
	 * Returns 0 until the matching setter has stored System.currentTimeMillis(). The sleep-time
	 * and location timestamps work the same way.
	 */
	public static long getUmengUpdateAgent(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		long lastUpdateCheck = shareData.getLong("UmengUpdateAgent", 0);
		return lastUpdateCheck;
	}

	public static void setUmengUpdateAgent(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putLong("UmengUpdateAgent", System.currentTimeMillis());
		editor.commit();
	}

	public static long getSleepTime(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		long sleepTime = shareData.getLong("SleepTime", 0);
		return sleepTime;
	}

	public static void setSleepTime(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putLong("SleepTime", System.currentTimeMillis());
		editor.commit();
	}

	public static void initNotification(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		String flags = shareData.getString("notification", null);
		// Flags are "notify,shake,voice", where "0" means on. A value without exactly three parts
		// leaves App's flags unchanged.
		if (flags != null && flags.split(",").length == 3) {
			String[] n = flags.split(",");
			App.getInstance().isNotify = n[0].equals("0");
			App.getInstance().isShake = n[1].equals("0");
			App.getInstance().isVoice = n[2].equals("0");
		}
	}

	public static void setNotification(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		// Example: notify on, shake off and voice on give "0,1,0".
		String notification = (App.getInstance().isNotify ? 0 : 1) + ","
				+ (App.getInstance().isShake ? 0 : 1) + ","
				+ (App.getInstance().isVoice ? 0 : 1);
		editor.putString("notification", notification);
		editor.commit();
	}

	public static String[] getUserCertificate(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		String certificate = shareData.getString("certificate", null);
		// Because split drops trailing empty strings, a stored "a," (empty second part) reads back
		// as null. A part that itself contains a comma also reads back as null.
		if (certificate != null && certificate.split(",").length == 2) {
			return certificate.split(",");
		}
		return null;
	}

	public static void setUserCertificate(Context context, String[] certificate) {
		// Only the first entry is checked; the array must hold at least two entries.
		if (certificate != null && !Utils.isEmpty(certificate[0])) {
			SharedPreferences shareData = context.getSharedPreferences(
					"melvonix", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = shareData.edit();
			String userCertificate = certificate[0] + "," + certificate[1];
			editor.putString("certificate", userCertificate);
			editor.commit();
		}
	}

	public static long getLocationUpdateAgent(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		long lastLocationUpdate = shareData.getLong("LocationUpdateAgent", 0);
		return lastLocationUpdate;
	}

	public static void setLocationUpdateAgent(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putLong("LocationUpdateAgent", System.currentTimeMillis());
		editor.commit();
	}

	public static NetInfo getLastNetInfo(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		String json = shareData.getString("NetInfo", "");
		// An empty string means nothing was saved.
		if (!json.isEmpty())
			return new NetInfo().setJSON(json);
		return null;
	}

	public static void setLastNetInfo(Context context, NetInfo info) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString("NetInfo", info.getJSON());
		editor.commit();
	}

	/**
	 * Defaults to 0. This class has setters but no getters for messageSwapUnread and unreadSwapID.
	 */
	public static int getMessageUnread(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		return shareData.getInt("messageUnread", 0);
	}

	public static void setMessageUnread(Context context, int unread) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putInt("messageUnread", unread);
		editor.commit();
	}

	public static void setMessageSwapUnread(Context context, int unread) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putInt("messageSwapUnread", unread);
		editor.commit();
	}

	public static void setUnreadSwapID(Context context, String id) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString("unreadSwapID", id);
		editor.commit();
	}

	public static long getMessageTimestamp(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		// The default is in seconds, not milliseconds: now/1000 minus 2,592,000 s, which is 30
		// days back. A stored value has whatever unit the caller passed to setMessageTimestamp.
		long messageTimestamp = shareData.getLong("messageTimestamp",
				System.currentTimeMillis() / 1000 - 30 * 24 * 60 * 60);
		return messageTimestamp;
	}

	public static void setMessageTimestamp(Context context, long timestamp) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putLong("messageTimestamp", timestamp);
		editor.commit();
	}

	public static long[] getExchangeDetail(Context context) {
		try {
			SharedPreferences shareData = context.getSharedPreferences(
					"melvonix", Activity.MODE_PRIVATE);
			String detail = shareData.getString("exchangeDetail", "");
			// Returns null when the value is absent, does not split into three parts, or holds a
			// part that is not a long; the exception is swallowed.
			if (!Utils.isEmpty(detail) && detail.split(",").length == 3) {
				String[] details = detail.split(",");
				return new long[] { Long.parseLong(details[0]), Long.parseLong(details[1]),
						Long.parseLong(details[2]) };
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static void setExchangeDetail(Context context, long[] data) {
		try {
			SharedPreferences shareData = context.getSharedPreferences(
					"melvonix", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = shareData.edit();
			// Needs at least three entries. A shorter array throws, and nothing is saved, without
			// any error reported.
			editor.putString("exchangeDetail", data[0]+","+data[1]+","+data[2]);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public static boolean getHelpBrowse(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		// False until setHelpBrowse runs; nothing in this class resets it.
		return shareData.getBoolean("helpBrowse", false);
	}

	public static void setHelpBrowse(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putBoolean("helpBrowse", true);
		editor.commit();
	}
	
	public static String getPlayMusic(Context context) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		// Gives an empty string when no track has been saved.
		return shareData.getString("musci_track", "");
	}

	public static void setPlayMusic(Context context, String track) {
		SharedPreferences shareData = context.getSharedPreferences(
				"melvonix", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString("musci_track", track);
		editor.commit();
	}
}
