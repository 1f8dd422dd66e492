/*
 * Sends the bytes received and sent since the last successful report to the server's /traffic as a
 * form post on a worker thread. report reads the system totals and subtracts the totals saved in
 * the tubo_traffic preferences. It saves the new totals only when the post succeeds.
 */
package com.solvolio.tvlauncher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.solvolio.tvlauncher.net.ApiClient;
import com.solvolio.tvlauncher.net.ConfigCache;

/**
 * 流量上报：把自上次上报以来本机收发的字节数报给服务器。
 * 上报成功才记下本次的计数；失败时这段流量留到下次一起报。
 */
public final class TrafficReporter {

    private TrafficReporter() {}

    /** 后台上报一次。 */
    public static void reportOnce(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() { report(app); }
        }, "traffic-report").start();
    }

    private static void report(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("tubo_traffic", Context.MODE_PRIVATE);
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        if (rx < 0 || tx < 0) return;   // 设备不支持流量统计
        // Example: saved 1000 and now 1500 sends 500; after a reboot, now 300 is below 1000 and
        // 300 is sent.
        long lastRx = sp.getLong("rx", 0);
        long lastTx = sp.getLong("tx", 0);
        // 计数比上次小说明重启过，计数从 0 重新开始
        long dRx = rx >= lastRx ? rx - lastRx : rx;
        long dTx = tx >= lastTx ? tx - lastTx : tx;
        try {
            String form = DeviceId.queryParams(ctx, MacUtil.getMac(ctx)) + "&rx=" + dRx + "&tx=" + dTx;
            if (ApiClient.post(ConfigCache.resolveServer(ctx) + "/traffic", form) != null) {
                // The absolute totals are saved, not the deltas, so the next report subtracts from
                // them.
                sp.edit().putLong("rx", rx).putLong("tx", tx).apply();
            }
        } catch (Exception ignored) {}
    }
}
