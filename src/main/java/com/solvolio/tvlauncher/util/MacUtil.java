/*
 * Returns the first six-byte hardware address found, as upper-case hex pairs joined by colons,
 * trying the named interfaces before scanning the full interface list; an exception or no match
 * gives UNKNOWN.
 */
package com.solvolio.tvlauncher.util;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机 MAC 地址：优先有线网卡 eth0，其次 wlan0，再其次第一块有硬件地址的网卡。
 */
public final class MacUtil {

    /**
     * Returned when no interface yields a six-byte address or the lookup throws.
     */
    private static final String UNKNOWN = "02:00:00:00:00:00";

    private MacUtil() {}

    public static String getMac(Context ctx) {
        try {
            for (String name : new String[] { "eth0", "wlan0" }) {
                String mac = format(NetworkInterface.getByName(name));
                if (mac != null) return mac;
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String mac = format(ni);
                if (mac != null) return mac;
            }
        } catch (Exception ignored) {}
        return UNKNOWN;
    }

    private static String format(NetworkInterface ni) throws Exception {
        if (ni == null) return null;
        byte[] b = ni.getHardwareAddress();
        // Interfaces without a six-byte hardware address, such as loopback, are skipped.
        if (b == null || b.length != 6) return null;
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            if (sb.length() > 0) sb.append(':');
            // Masking with 0xFF keeps bytes above 127 positive, so byte -1 prints as FF.
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
