/*
 * Tests SettingsActivity and ActivationActivity: the device info texts, the network test against
 * startStandIn's server, the device-settings chooser, and the about, restart and activation
 * buttons. Activities they start are not run but read back through started(). Only
 * ActivationActivity is then built from its captured intent, so that its code entry can be driven.
 */
package com.solvolio.tvlauncher

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solvolio.tvlauncher.ui.ActivationActivity
import com.solvolio.tvlauncher.ui.SettingsActivity
import com.solvolio.tvlauncher.util.MacUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Robolectric records every startActivity on the shared instrumentation, so the application's
     * shadow also sees starts made from an activity; each call consumes the intent it returns.
     */
    private fun started() = shadowOf(app as android.app.Application).nextStartedActivity

    /**
     * The first test caches the room the server names, so a freshly built settings screen shows
     * it; once the server stops, the same button reports no connection.
     */
    @Test fun showsTheDeviceAndTestsTheNetworkAgainstTheStandIn() {
        val (_, server) = startStandIn()
        val s = settings()
        assertEquals("MAC: " + MacUtil.getMac(app), s.text(R.id.macText))
        assertTrue(s.text(R.id.ipText).startsWith("IP: "))
        assertEquals("房间: 未绑定", s.text(R.id.roomText))
        assertEquals("当前版本: 1 (1.0)", s.text(R.id.versionText))
        s.click(R.id.testNetBtn)
        waitFor("answer") { s.text(R.id.result) == "连通，状态：待激活" }
        // the room the server told is cached
        assertEquals("房间: VIP 包厢 A01", settings().text(R.id.roomText))
        server.stop(0)
        s.click(R.id.testNetBtn)
        waitFor("no answer") { s.text(R.id.result) == "网络不通，请检查服务器地址或网络" }
    }

    /**
     * pick clicks the device-settings button, then an item of the chooser dialog. The TV settings
     * app is registered with a launcher filter so that item 1 can find it, after which the first
     * entry of its list starts that package.
     */
    @Test fun buttonsOpenDeviceSettingsRestartAboutAndActivation() {
        val s = settings()
        fun pick(item: Int) { s.click(R.id.deviceSettingsBtn); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item) }
        pick(0)
        assertEquals(Settings.ACTION_SETTINGS, started().action)
        pick(1)   // no brand settings app, none found by label either
        assertEquals("本机未安装任何「设置」应用（系统设置被精简），无法打开", ShadowToast.getTextOfLatestToast())
        val tv = ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(tv)
            addIntentFilterForActivity(tv, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        pick(1)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("com.android.tv.settings", started().`package`)
        // From here startActivity throws for intents no registered activity resolves, so the plain
        // ACTION_SETTINGS intent of item 0 fails.
        shadowOf(app as android.app.Application).checkActivities(true)
        pick(0)   // no generic settings screen, and the shell cannot open one either
        assertEquals("com.android.tv.settings", started().`package`)

        s.click(R.id.aboutBtn)
        assertEquals("关于 · 免责声明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        s.click(R.id.activateDeviceBtn)
        assertEquals(ActivationActivity::class.java.name, started().component?.className)
        s.click(R.id.restartBtn)
        assertEquals(MainActivity::class.java.name, started().component?.className)
        assertTrue(s.isFinishing)
    }

    /**
     * An empty code is refused without the server. A sent code first shows the waiting text, then
     * the server's refusal while the activity stays open, and with the server stopped a connection
     * error.
     */
    @Test fun activationRefusesAnEmptyCodeAndShowsTheServersAnswer() {
        val (_, server) = startStandIn()
        settings().click(R.id.activateDeviceBtn)
        val a = Robolectric.buildActivity(ActivationActivity::class.java, started()).setup().get()
        a.click(R.id.activateBtn)
        assertEquals("请输入激活码", a.text(R.id.msg))
        a.findViewById<EditText>(R.id.codeInput).setText("TUBO-1234")
        a.click(R.id.activateBtn)
        assertEquals("正在激活…", a.text(R.id.msg))
        waitFor("refusal") { a.text(R.id.msg) == "激活失败：激活码无效或已过期" }
        assertFalse(a.isFinishing)
        server.stop(0)
        a.click(R.id.activateBtn)
        waitFor("no server") { a.text(R.id.msg) == "无法连接服务器，请检查网络" }
    }
}
