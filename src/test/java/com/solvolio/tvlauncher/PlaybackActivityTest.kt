/*
 * Tests PlaybackActivity with a MediaPlayer that fetches the video URL from TestHttp and runs a
 * looper-timed clock instead of decoding. play() starts the activity as an intent from the grid
 * would, then fires surfaceCreated by hand, since Robolectric makes no real surface. Checks read
 * the VLC log tag, TestHttp's requests, the preferences and the time texts. Time moves only
 * through idleFor, so timeouts and seeks are exact to the millisecond.
 */
package com.solvolio.tvlauncher

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackActivityTest {
    private val http = TestHttp()
    private val prefs get() = app.getSharedPreferences("tubo_launcher", Context.MODE_PRIVATE)

    @After fun close() = http.close()

    /** Starts playback as the movie grid does, then gives the surface as the host does. */
    private fun play(seconds: Int? = 600, subtitle: String? = null): ActivityController<PlaybackActivity> {
        pointServerAt(http.base + "/api")
        // Set only if absent, so a list scripted before, as in the retry test, stays. seconds goes
        // out as X-Content-Duration, which gives MediaPlayer its length, and null leaves it
        // unknown.
        if (http.answers["/v.mp4"] == null) http.on("/v.mp4", "video", seconds?.let { mapOf("X-Content-Duration" to "$it") } ?: emptyMap())
        val intent = Intent(app, PlaybackActivity::class.java).putExtra("video_url", http.base + "/v.mp4")
        subtitle?.let { intent.putExtra("subtitle_url", it) }
        val c = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        val holder = shadowOf(c.get().findViewById<SurfaceView>(R.id.video_surface)).fakeSurfaceHolder
        // Iterating a copy keeps the loop valid if a callback changes the holder's callback list.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return c
    }

    private fun ActivityController<PlaybackActivity>.view(id: Int): View = get().findViewById(id)
    private fun ActivityController<PlaybackActivity>.text(id: Int) = (view(id) as TextView).text.toString()
    private fun ActivityController<PlaybackActivity>.awaitPlaying() = waitFor("playing") { view(R.id.loading_indicator).visibility == View.GONE }
    private fun ActivityController<PlaybackActivity>.key(code: Int) = get().onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun vlcLog() = ShadowLog.getLogsForTag("VLC").map { it.msg }

    /**
     * mac must be hex digits or percent escapes, and a cached room_name adds room=A+01, its space
     * form-encoded; 3725 s is 62 min 5 s, so minutes run past 59.
     */
    @Test fun playsTheUrlWithMacAndCachedRoomAndShowsTheLength() {
        val c = play(3725)
        c.awaitPlaying()
        assertTrue(http.requests.any { it.matches(Regex("GET /v.mp4\\?mac=[0-9A-F%]+")) })
        idleFor(500)
        assertEquals("62:05", c.text(R.id.tv_duration))

        prefs.edit().putString("room_name", "A 01").commit()
        play().awaitPlaying()
        assertTrue(http.requests.any { it.matches(Regex("GET /v.mp4\\?mac=[0-9A-F%]+&room=A\\+01")) })
    }

    @Test fun unknownLengthShowsZero() {
        val c = play(seconds = null)
        c.awaitPlaying()
        idleFor(500)
        assertEquals("00:00", c.text(R.id.tv_duration))
    }

    @Test fun decodeModeTwoPlaysInSoftware() {
        prefs.edit().putInt("decode_mode", 2).commit()
        play().awaitPlaying()
        assertTrue(vlcLog().any { it.contains("hw=false") && it.contains("--avcodec-hw=none") })
    }

    /**
     * With decode_mode 1 the first GET gets 500 and cannot open is logged, and after the 400 ms
     * idle a software retry gets the 200. With a lasting 404 the retry fails too and the error
     * shows; the 4 GETs are c's two plus d's two.
     */
    @Test fun hardwareErrorRetriesOnceInSoftwareThenShowsTheError() {
        prefs.edit().putInt("decode_mode", 1).commit()
        http.on("/v.mp4", TestHttp.Answer(500, ByteArray(0)), TestHttp.Answer(200, "video".toByteArray()))
        val c = play()
        waitFor("first try") { http.count("GET /v.mp4") == 1 && vlcLog().any { it.startsWith("cannot open") } }
        idleFor(400)
        c.awaitPlaying()
        assertEquals(2, http.count("GET /v.mp4"))
        assertTrue(vlcLog().last { it.startsWith("open") }.contains("hw=false"))

        http.on("/v.mp4", TestHttp.Answer(404, ByteArray(0)))
        val d = play()
        waitFor("first error") { vlcLog().count { it.startsWith("cannot open") } == 2 }
        idleFor(400)
        waitFor("error text") { d.view(R.id.error_text).visibility == View.VISIBLE }
        assertEquals("播放出错，请检查网络或文件", d.text(R.id.error_text))
        assertEquals(4, http.count("GET /v.mp4"))
    }

    /**
     * With a 600 s length, right adds 30 s and three lefts stop at 00:00. Bar progress 250 gives
     * 02:30, a quarter of 600 s. Play/pause holds 02:30 over 5 s, center resumes to 02:35, and 25
     * rights add 750 s, capped at 10:00.
     */
    @Test fun keysSeekBarAndPlayPauseMoveTheClock() {
        val c = play(600)
        c.awaitPlaying()
        c.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        idleFor(500)
        assertEquals("00:30", c.text(R.id.tv_position))
        repeat(3) { c.key(KeyEvent.KEYCODE_DPAD_LEFT) }
        idleFor(500)
        assertEquals("00:00", c.text(R.id.tv_position))
        val bar = c.get().findViewById<SeekBar>(R.id.seek_bar)
        bar.progress = 250
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        idleFor(500)
        assertEquals("02:30", c.text(R.id.tv_position))

        c.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        idleFor(5000)
        assertEquals("02:30", c.text(R.id.tv_position))
        c.key(KeyEvent.KEYCODE_DPAD_CENTER)
        idleFor(5000)
        assertEquals("02:35", c.text(R.id.tv_position))
        c.key(KeyEvent.KEYCODE_ENTER)
        repeat(25) { c.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        idleFor(500)
        assertEquals("10:00", c.text(R.id.tv_position))
    }

    /**
     * Keys at 0 and 4 s: at 8 s the overlay still shows because the second key restarted the 5 s
     * timer, and at 9 s it is hidden.
     */
    @Test fun overlayHidesFiveSecondsAfterTheLastKey() {
        val c = play()
        c.awaitPlaying()
        c.key(KeyEvent.KEYCODE_DPAD_UP)
        idleFor(4000)
        c.key(KeyEvent.KEYCODE_DPAD_DOWN)
        idleFor(4000)
        assertEquals(View.VISIBLE, c.view(R.id.control_overlay).visibility)
        idleFor(1000)
        assertEquals(View.GONE, c.view(R.id.control_overlay).visibility)
    }

    /**
     * After 2.1 s the first Back's window has passed, so the second Back only opens a new one and
     * the third, right after, finishes.
     */
    @Test fun backTwiceWithinTwoSecondsLeaves() {
        val c = play()
        c.awaitPlaying()
        c.key(KeyEvent.KEYCODE_BACK)
        assertEquals("再按一次返回退出播放", ShadowToast.getTextOfLatestToast())
        idleFor(2100)
        c.key(KeyEvent.KEYCODE_BACK)
        assertFalse(c.get().isFinishing)
        c.key(KeyEvent.KEYCODE_BACK)
        assertTrue(c.get().isFinishing)
    }

    /**
     * A 3 s length makes MediaPlayer post EndReached 3000 ms after Playing, so the activity
     * finishes between 2.9 s and 3.1 s; teardown stores a nonzero last_playback_exit.
     */
    @Test fun endReachedLeavesAndTheExitTimeIsRecorded() {
        val c = play(3)
        c.awaitPlaying()
        idleFor(2900)
        assertFalse(c.get().isFinishing)
        idleFor(200)
        assertTrue(c.get().isFinishing)
        c.pause().stop().destroy()
        assertTrue(prefs.getLong("last_playback_exit", 0) > 0)
    }

    @Test fun externalSubtitleIsDownloadedAndAttached() {
        http.on("/s.srt", "1\n00:00:01,000 --> 00:00:02,000\n字幕\n")
        val c = play(subtitle = http.base + "/s.srt")
        c.awaitPlaying()
        waitFor("subtitle attached") { vlcLog().any { it.startsWith("slave type=0") } }
        // addSlave logs "slave type=0 <path> select=...", so field 2 is the path, which must be a
        // non-empty file in the cache dir.
        val path = vlcLog().first { it.startsWith("slave type=0") }.split(" ")[2]
        assertTrue(path.startsWith(c.get().cacheDir.path) && java.io.File(path).length() > 0)
    }
}
