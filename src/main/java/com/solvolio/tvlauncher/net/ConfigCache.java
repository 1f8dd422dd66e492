/*
 * Reads the server address from the tubo_launcher preferences and derives the two base URLs
 * callers use: resolveServer for API calls and resolveRoot for pages and room status. fetchStatus
 * queries the root's room_status with this device's id and MAC. It stores any room name the reply
 * contains, and getRoomName reads that name back.
 */
package com.solvolio.tvlauncher.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvolio.tvlauncher.util.DeviceId;

import org.json.JSONObject;

/**
 * 服务器地址与服务器下发的设备信息（绑定房间）的本地缓存。
 * 服务器地址是设置项 server_url，可在部署时改成场所服务器的地址。
 */
public final class ConfigCache {

    /**
     * DeviceId opens the same file by name and keeps its fallback id here too.
     */
    public static final String PREFS = "tubo_launcher";
    public static final String KEY_SERVER = "server_url";
    private static final String KEY_ROOM = "room_name";
    private static final String DEFAULT_SERVER = "http://tubo-server:8080/api";

    private ConfigCache() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 服务器接口地址（可能以 /api 结尾），去掉末尾的 /。 */
    public static String resolveServer(Context ctx) {
        String s = prefs(ctx).getString(KEY_SERVER, DEFAULT_SERVER).trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 服务器根地址：接口地址以 /api 结尾时去掉这一级。 */
    public static String resolveRoot(Context ctx) {
        String s = resolveServer(ctx);
        return s.endsWith("/api") ? s.substring(0, s.length() - 4) : s;
    }

    /** 服务器告知的本机绑定房间名；未绑定返回 null。 */
    public static String getRoomName(Context ctx) {
        return prefs(ctx).getString(KEY_ROOM, null);
    }

    /**
     * 向服务器查询本机状态，返回状态文字；连不上返回 null。
     * 服务器同时告知绑定的房间名时顺便缓存。
     */
    public static String fetchStatus(Context ctx, String mac) {
        try {
            String url = resolveRoot(ctx) + "/room_status?" + DeviceId.queryParams(ctx, mac);
            String resp = ApiClient.get(url);
            if (resp == null) return null;
            JSONObject js = new JSONObject(resp);
            String room = js.optString("room_name", "");
            // An empty or missing room_name keeps the previously stored name.
            if (room.length() > 0) prefs(ctx).edit().putString(KEY_ROOM, room).apply();
            // Without a status field the whole reply text is returned; a reply that is not JSON
            // throws and gives null, the same as no connection.
            return js.optString("status", resp);
        } catch (Exception e) {
            return null;
        }
    }
}
