/*
 * Broadcast receiver that ignores the intent's contents and, on every broadcast, runs one traffic
 * report through TrafficReporter.reportOnce.
 */
package com.solvolio.tvlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvolio.tvlauncher.util.TrafficReporter;

/**
 * 收到广播时上报一次流量。
 */
public class TrafficReportReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        TrafficReporter.reportOnce(ctx);
    }
}
