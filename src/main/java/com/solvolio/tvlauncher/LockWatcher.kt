/*
 * Polls a room_status endpoint every 3 s and calls onLock on the UI thread whenever the response
 * demands a lock. Each tick sends the request from a new background thread and then reschedules
 * itself on a main-looper handler, so polling continues whatever the request returns. Callers keep
 * the returned Handler and pass it to stop.
 */
package com.solvolio.tvlauncher

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.solvolio.tvlauncher.net.ApiClient
import com.solvolio.tvlauncher.net.ConfigCache
import com.solvolio.tvlauncher.util.DeviceId
import com.solvolio.tvlauncher.util.MacUtil

import org.json.JSONObject

object LockWatcher {
    private const val POLL_MS = 3000L

    /**
     * 启动后台轮询，每 POLL_MS 检查一次设备状态；发现锁定/过期时调用 onLock()
     * 返回 Handler 以便调用方在 onDestroy 时 removeCallbacksAndMessages
     */
    fun start(activity: Activity, onLock: () -> Unit): Handler {
        val h = Handler(Looper.getMainLooper())
        val r = object : Runnable {
            override fun run() {
                Thread {
                    // Any network or JSON failure is swallowed, so one bad response never stops
                    // the polling cycle.
                    try {
                        // room_status is requested one level above the API path (a base ending in "/api").
                        val server = ConfigCache.resolveRoot(activity)
                        val url = "$server/room_status?${DeviceId.queryParams(activity, MacUtil.getMac(activity))}"
                        val resp = ApiClient.get(url)
                        if (!resp.isNullOrEmpty()) {
                            val js = JSONObject(resp)
                            val reactivate = js.optInt("force_reactivate", 0) == 1
                            val status = js.optString("status", "")
                            // A missing field counts as 9999 days, so only a negative remaining
                            // count locks: -1 locks, 0 does not.
                            val remain = js.optInt("service_expire_in_days", 9999)
                            val shouldLock = reactivate || status == "锁定" || remain < 0
                            if (shouldLock) {
                                // This fires on every tick whose response still asks for a lock,
                                // not only on the first one.
                                activity.runOnUiThread { onLock() }
                            }
                        }
                    } catch (_: Exception) {}
                }.start()
                h.postDelayed(this, POLL_MS)
            }
        }
        h.post(r)
        return h
    }

    fun stop(handler: Handler) = handler.removeCallbacksAndMessages(null)
}
