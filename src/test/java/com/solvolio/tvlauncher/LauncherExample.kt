/*
 * Starts MainActivity under Robolectric against a configurable server. It prints the loaded
 * desktop URL, the registered bridge object and whatever activity the update check started.
 */
package com.solvolio.tvlauncher

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import com.solvolio.tvlauncher.bridge.WebBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start example, not run by the test command: the host's part of starting the launcher.
 * It points the server setting at the stand-in, starts MainActivity as the HOME intent does and prints
 * what it shows. mvn -q test -Dtest=LauncherExample [-Dserver=http://127.0.0.1:8090/api]
 */
@RunWith(RobolectricTestRunner::class)
class LauncherExample {
    @Test fun start() {
        // Set with -Dserver; the value is the API-level address, and the desktop page is taken
        // from the same address without /api.
        pointServerAt(System.getProperty("server", "http://127.0.0.1:8090/api"))
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        println("desktop page: " + web.lastLoadedUrl)
        println("JS bridge window.${WebBridge.NAME}: " + web.getJavascriptInterface(WebBridge.NAME))
        // Gives the apk-update thread time to query and download before the main looper is run.
        Thread.sleep(2000)
        // Runs the openInstaller post that the update thread queued on the main looper.
        idleFor(0)
        val next = shadowOf(main.application as Application).nextStartedActivity
        // Prints "nothing" when no newer version was offered or the download failed.
        println("update check opened: " + (next?.let { "${it.action} ${it.data} ${it.type}" } ?: "nothing"))
    }
}
