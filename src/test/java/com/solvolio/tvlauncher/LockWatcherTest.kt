/*
 * Runs LockWatcher, PlaybackActivity and the boot-time traffic report against HTTP servers under
 * Robolectric. One test waits for playback to be finishing. Another feeds room_status replies to a
 * TestHttp server to see which replies lock, how often it polls and which path it asks. The last
 * checks the traffic deltas reported after boot broadcasts.
 */
package com.solvolio.tvlauncher

import android.app.Activity
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTrafficStats
import tuboserver.TuboServer

@RunWith(RobolectricTestRunner::class)
class LockWatcherTest {
    private val http = TestHttp()

    @After fun close() = http.close()

    @Test fun playbackAgainstTheStandInIsLeftByTheLockWatcher() {
        val (_, server) = startStandIn()
        val url = "http://127.0.0.1:${server.address.port}/files/videos/m1.mp4"
        val c = Robolectric.buildActivity(PlaybackActivity::class.java, Intent(app, PlaybackActivity::class.java).putExtra("video_url", url)).setup()
        // Passes only once the activity is finishing; nothing in this test finishes it directly.
        waitFor("left by the lock") { c.get().isFinishing }
        server.stop(0)
    }

    @Test fun locksOnReactivationLockOrExpiryOnlyAndAsksAboveApi() {
        // resolveRoot strips the trailing slash and then /api, which is why the final check
        // expects no request under /api.
        pointServerAt(http.base + "/api/")
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun locks(reply: String?): Boolean {
            // A null reply removes the registered answer for /room_status, and the watcher must
            // not lock then.
            if (reply == null) http.answers.remove("/room_status") else http.on("/room_status", reply)
            var locked = false
            val asked = http.count("GET /room_status?device_id=")
            val h = LockWatcher.start(act) { locked = true }
            // Waits for a poll newer than those counted before start, then idles up to 2 s for the
            // lock callback on the main looper.
            waitFor("poll") { http.count("GET /room_status?device_id=") > asked }
            val end = System.currentTimeMillis() + 2000
            while (!locked && System.currentTimeMillis() < end) { idleFor(0); Thread.sleep(20) }
            LockWatcher.stop(h)
            return locked
        }
        // A lock follows from force_reactivate, a status of "锁定" or a negative
        // service_expire_in_days; a normal status with 30 days left and a missing answer do not
        // lock.
        assertTrue(locks("{\"force_reactivate\":1}"))
        assertTrue(locks("{\"status\":\"锁定\"}"))
        assertTrue(locks("{\"service_expire_in_days\":-1}"))
        assertFalse(locks("{\"status\":\"正常\",\"service_expire_in_days\":30}"))
        assertFalse(locks(null))

        val h = LockWatcher.start(act) {}
        // The five rounds above each polled once, so this watcher's first poll is number 6, and
        // after 3 s of idle time the seventh follows.
        waitFor("poll") { http.count("GET /room_status") == 6 }
        idleFor(3000)
        waitFor("next poll after 3 s") { http.count("GET /room_status") == 7 }
        LockWatcher.stop(h)
        // Every poll went to /room_status at the root, none to /api/room_status.
        assertEquals(0, http.count("GET /api/room_status"))
    }

    @Test fun aBroadcastReportsTheTrafficSinceTheLastReportOnce() {
        val (stand, server) = startStandIn()
        fun report(rx: Int, tx: Int): Map<String, String> {
            ShadowTrafficStats.setTotalRxBytes(rx)
            ShadowTrafficStats.setTotalTxBytes(tx)
            val before = stand.trafficReports.size
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
            waitFor("report") { stand.trafficReports.size > before }
            Thread.sleep(200)
            // Checked again after 200 ms, so a second report from the same broadcast would fail
            // the count.
            assertEquals(before + 1, stand.trafficReports.size)
            return stand.trafficReports.last()
        }
        // First report: nothing saved yet, so rx is 1000 − 0 = 1000.
        assertEquals("1000", report(1000, 400)["rx"])
        val second = report(1500, 650)
        // Second report: 1500 − 1000 = 500 received and 650 − 400 = 250 sent.
        assertEquals("500", second["rx"])
        assertEquals("250", second["tx"])
        server.stop(0)
    }
}
