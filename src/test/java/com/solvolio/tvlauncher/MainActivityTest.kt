/*
 * Starts MainActivity as a HOME activity under Robolectric and drives its WebBridge directly.
 * Every ShadowMediaPlayer created is recorded so the BGM tests can inspect the newest one. Tracks
 * are registered with ShadowMediaPlayer as playable or failing, and TestHttp answers material and
 * version requests. The tests cover page loading and the silent update, playlist failover with its
 * 15 s retry, volume capping, pause and yield, material caching with pruning and page callbacks,
 * and the manual update messages.
 */
package com.solvolio.tvlauncher

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.webkit.WebView
import com.solvolio.tvlauncher.bridge.BgmPlayer
import com.solvolio.tvlauncher.bridge.MaterialCache
import com.solvolio.tvlauncher.bridge.WebBridge
import com.solvolio.tvlauncher.ui.SettingsActivity
import java.io.File
import java.io.IOException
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val http = TestHttp()
    /**
     * Every player the app creates, oldest first; players.last() is the one in use.
     */
    private val players = ArrayList<ShadowMediaPlayer>()
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @After fun close() = http.close()

    /** Starts the launcher as the HOME intent does. */
    private fun launch(): ActivityController<MainActivity> {
        // Set on each launch, so players from a second launch in the same test land in the same
        // list.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        return Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
    }

    private fun ActivityController<MainActivity>.web() = shadowOf(get().findViewById<WebView>(R.id.webview))
    private fun ActivityController<MainActivity>.bridge() = web().getJavascriptInterface(WebBridge.NAME) as WebBridge
    /**
     * Registers the URL as a 60-second track or as a source that fails with IOException, and
     * returns it in quotes ready for a JSON array.
     */
    private fun track(url: String, ok: Boolean = true) = DataSource.toDataSource(app, Uri.parse(url)).let {
        if (ok) ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(60_000, 0)) else ShadowMediaPlayer.addException(it, IOException("down"))
        "\"$url\""
    }
    /**
     * True only when the newest player is started on the URL BgmPlayer last reported.
     */
    private fun playing() = players.last().let { it.state == State.STARTED && it.dataSource == DataSource.toDataSource(app, Uri.parse(BgmPlayer.sLastUrl)) }

    @Test fun startLoadsTheDesktopPageRegistersTheBridgeAndUpdatesSilently() {
        val (_, server) = startStandIn()
        val c = launch()
        // The desktop page comes from the server's root address followed by /desktop/?mac=.
        assertTrue(c.web().lastLoadedUrl.startsWith("http://127.0.0.1:${server.address.port}/desktop/?mac="))
        assertTrue(c.bridge() is WebBridge)
        assertTrue(c.get().application is TuboApplication)
        // the stand-in offers version 2: the APK is downloaded and the installer opened
        val started = shadowOf(app as android.app.Application)
        // nextStartedActivity removes intents in start order, so the installer intent is taken
        // first, before the bridge's two activities are checked.
        waitFor("installer") { started.nextStartedActivity?.type == "application/vnd.android.package-archive" }
        c.bridge().openMovies()
        assertEquals(MovieGridActivity::class.java.name, started.nextStartedActivity.component?.className)
        c.bridge().openSettings()
        assertEquals(SettingsActivity::class.java.name, started.nextStartedActivity.component?.className)
        server.stop(0)
    }

    @Test fun bridgePlaysTheListSkipsAFailingTrackAndWaits15sWhenAllFail() {
        pointServerAt(http.base + "/api")
        val b = launch().bridge()
        b.playBgm("[${track("http://h/a.mp3")},${track("http://h/b.mp3")}]", 40)
        // idleFor(0) runs the bridge's main-looper post, which starts the player.
        idleFor(0)
        assertEquals("http://h/a.mp3", BgmPlayer.sLastUrl)
        assertTrue(playing())
        assertTrue(b.bgmDiag().startsWith("播放中"))

        b.playBgm("[${track("http://h/c.mp3", false)},${track("http://h/d.mp3")}]", 40)
        idleFor(0)
        // The failure is reported at once, while the next track starts only after up to 1.2 s of
        // idle time.
        assertTrue(b.bgmDiag().startsWith("创建失败"))
        idleFor(1200)
        assertEquals("http://h/d.mp3", BgmPlayer.sLastUrl)
        assertTrue(playing())
        assertTrue(players.dropLast(1).all { it.state == State.END })   // the player that failed is released

        // With every track failing, the player waits 15 s and starts again from the first URL:
        // after 14 s no new player exists, and after 15 s exactly one more.
        b.playBgm("[${track("http://h/e.mp3", false)},${track("http://h/f.mp3", false)}]", 40)
        idleFor(1200)
        assertTrue(BgmPlayer.sLastDiag.endsWith("全部失败，15秒后重试"))
        val tries = players.size
        idleFor(14_000)
        assertEquals(tries, players.size)
        idleFor(1000)
        assertEquals("http://h/e.mp3", BgmPlayer.sLastUrl)
        assertEquals(tries + 1, players.size)
    }

    @Test fun volumeStaysUnderTheCapAndOnlyFallsOnceTheUserAdjustedIt() {
        pointServerAt(http.base + "/api")
        val b = launch().bridge()
        val music = AudioManager.STREAM_MUSIC
        audio.setStreamVolume(music, 0, 0)
        b.playBgm("[${track("http://h/a.mp3")}]", 40)
        idleFor(0)
        assertEquals(6, audio.getStreamVolume(music))   // 0 raised to 40% of 15
        audio.setStreamVolume(music, 12, 0)
        b.setBgmVolume(40)
        idleFor(0)
        assertEquals(6, audio.getStreamVolume(music))   // an outside change is taken as the user's: lowered to the cap
        audio.setStreamVolume(music, 2, 0)
        b.setBgmVolume(40)
        idleFor(0)
        assertEquals(2, audio.getStreamVolume(music))   // the user's lower choice stays

        val fresh = launch().bridge()
        audio.setStreamVolume(music, 10, 0)
        fresh.playBgm("[${track("http://h/a.mp3")}]", 20)
        idleFor(0)
        assertEquals(3, audio.getStreamVolume(music))   // never adjusted: clamped to the cap
    }

    @Test fun bgmPausesResumesAndYieldsWhileTheLauncherIsNotInFront() {
        pointServerAt(http.base + "/api")
        val c = launch()
        val b = c.bridge()
        b.playBgm("[${track("http://h/a.mp3")}]", 40)
        idleFor(0)
        b.pauseBgm(); idleFor(0)
        assertEquals(State.PAUSED, players.last().state)
        b.resumeBgm(); idleFor(0)
        assertTrue(playing())
        // c.pause() runs onPause, which yields through suspendForExternal; c.resume() runs
        // onResume, where isPlaying() still reports true, so the same player starts again.
        c.pause()
        assertEquals(State.PAUSED, players.last().state)
        c.resume()
        assertTrue(playing())
        b.stopBgm(); idleFor(0)
        // stopBgm releases the player, leaving it in END.
        assertEquals(State.END, players.last().state)
    }

    @Test fun materialsArePreloadedCheckedPrunedAndThePageIsTold() {
        pointServerAt(http.base + "/api")
        val c = launch()
        val b = c.bridge()
        val dir = MaterialCache.dir(app)
        // Serves size bytes of value 7 at path and returns the full URL.
        fun url(p: String, size: Int): String { http.on(p, TestHttp.Answer(200, ByteArray(size) { 7 })); return http.base + p }
        val a = url("/m/a.png", 100)
        val v = url("/m/b.mp4", 200)
        val orphan = File(dir, "orphan.jpg").apply { writeText("x") }
        fun round(vararg urls: String) {
            MaterialCache.sDiag = "?"
            // Replaces the last evaluated script so told() only reflects this round's callback.
            c.get().findViewById<WebView>(R.id.webview).evaluateJavascript("none", null)
            b.prepareMaterials(urls.joinToString(",", "[", "]") { "\"$it\"" })
            // A round is over when the diagnostic starts with "本地" and no material-cache thread is
            // alive; idleFor(0) then runs the posted page callback.
            waitFor("round") { MaterialCache.sDiag.startsWith("本地") && Thread.getAllStackTraces().keys.none { it.name == "material-cache" } }
            idleFor(0)
        }
        fun told() = c.web().lastEvaluatedJavascript.contains("onMaterialsReady()")

        round(a, v)   // first round: told, orphans pruned
        assertTrue(told())
        assertEquals(200L, MaterialCache.fileFor(app, v).length())
        assertFalse(orphan.exists())
        assertEquals("file://" + MaterialCache.fileFor(app, a).absolutePath, b.readyFileUrl(a))
        assertEquals("", b.readyFileUrl(http.base + "/m/none.png"))

        round(a, v)   // nothing new: not told
        assertFalse(told())

        val w = url("/m/w.png", 50)
        // Five bytes on disk against 50 served, so the size check treats the file as stale.
        MaterialCache.fileFor(app, w).writeText("short")
        round(a, w)   // a size mismatch downloads again, and the page is told
        assertTrue(told())
        assertEquals(50L, MaterialCache.fileFor(app, w).length())

        orphan.writeText("x")
        round(a, http.base + "/m/missing.png")   // one failed: nothing is pruned
        // w is not in this round's list yet survives, because one failed download stops all
        // pruning.
        assertTrue(orphan.exists() && MaterialCache.fileFor(app, w).exists())

        val one = url("/m/one.png", 30)
        b.prepareMaterial(one)
        // The single-material callback passes the URL quoted with JSONObject.quote, as
        // WebBridge.prepareMaterial builds it.
        waitFor("one ready") { c.web().lastEvaluatedJavascript.contains("onMaterialReady(${org.json.JSONObject.quote(one)})") }
        assertEquals(30L, MaterialCache.fileFor(app, one).length())
    }

    @Test fun manualUpdateCheckSaysUpToDateOrThatTheCheckFailed() {
        pointServerAt(http.base + "/api")
        // The test expects version_code 1 to be no newer than the installed version, so no APK is
        // fetched, as the zero count for /x.apk checks.
        http.on("/api/version", "{\"version_code\":1,\"apk_url\":\"${http.base}/x.apk\"}")
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.findViewById<android.view.View>(R.id.checkUpdateBtn).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertEquals(0, http.count("GET /x.apk"))

        // With the server closed the check cannot connect; both failure messages in checkApkUpdate
        // begin with the prefix the next wait looks for.
        http.close()
        s.findViewById<android.view.View>(R.id.checkUpdateBtn).performClick()
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.startsWith("检查更新失败") == true }
    }
}
