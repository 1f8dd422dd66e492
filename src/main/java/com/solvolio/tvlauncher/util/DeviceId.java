/*
 * Supplies the identifier the server knows this box by, and the device_id and mac parameters built
 * from it that ActivationActivity, ConfigCache and TrafficReporter send.
 */
package com.solvolio.tvlauncher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * 本机稳定标识：优先 ANDROID_ID；取不到时生成一次随机 id 并保存。
 */
public final class DeviceId {

    private DeviceId() {}

    public static String get(Context ctx) {
        String id = null;
        try { id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception ignored) {}
        if (id != null && id.length() > 0) return id;
        // Same preferences file as ConfigCache.PREFS.
        SharedPreferences sp = ctx.getSharedPreferences("tubo_launcher", Context.MODE_PRIVATE);
        id = sp.getString("device_id", null);
        if (id == null) {
            // 32 hex characters without dashes; apply updates the in-memory preferences at once,
            // so later calls return the same id.
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** 服务器据以识别本机的参数 device_id=…&mac=…（已 URL 编码），查询串和表单通用。 */
    public static String queryParams(Context ctx, String mac) throws UnsupportedEncodingException {
        // Example: mac AA:BB:CC:DD:EE:FF is sent as AA%3ABB%3ACC%3ADD%3AEE%3AFF.
        return "device_id=" + URLEncoder.encode(get(ctx), "UTF-8") + "&mac=" + URLEncoder.encode(mac, "UTF-8");
    }
}
