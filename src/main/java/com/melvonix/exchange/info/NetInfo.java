/*
 * Serializable snapshot of a network connection (type, name, Wi-Fi reachability and time) that
 * round-trips through a JSON string.
 */
package com.melvonix.exchange.info;

import com.melvonix.exchange.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络信息
 *
 */
public class NetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // 网络连接名称("Wimax", "mobile", "WIFI"...)
    public String netType;

    // 网络名称
    public String netName;

    // 是否对应的连接可达（Wi-Fi）
    public boolean wifiIsAvailable;

    // 时间
    public long time;

    /**
     * 是否可用Wi-Fi
     *
     * @return netType is Wi-Fi (boolean)
     */
    public boolean isWifiNetType() {
        if (Utils.isEmpty(netType)) return false;
        else {
            // The type comparison ignores case, so "WIFI" and "wifi" both count; an empty type
            // gives false.
            return "wifi".equals(netType.toLowerCase());
        }
    }

    public String getJSON() {
        String result = null;
        try {
            JSONObject jobj = new JSONObject();

            jobj.put("netType", netType);
            jobj.put("time", time);
            jobj.put("wifiIsAvailable", wifiIsAvailable);
            // netName is omitted when empty; if JSON building fails the method returns null.
            if (!Utils.isEmpty(netName)) jobj.put("netName", netName);

            result = jobj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fills this object from the JSON and returns it, or null if a required key is missing or
     * malformed; fields read before the failure stay changed, and netName keeps its old value when
     * absent.
     */
    public NetInfo setJSON(String json) {
        NetInfo info = this;
        try {
            JSONObject objPosition = new JSONObject(json);

            netType = objPosition.getString("netType");
            time = objPosition.getLong("time");
            wifiIsAvailable = objPosition.getBoolean("wifiIsAvailable");
            if (objPosition.has("netName")) netName = objPosition.getString("netName");
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }

        return info;
    }
}
