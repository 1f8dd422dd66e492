package com.solvolio.tvlauncher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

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
        SharedPreferences sp = ctx.getSharedPreferences("tubo_launcher", Context.MODE_PRIVATE);
        id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
