/*
 * Exposes native functions to the desktop page under window.TuboBridge, funnelling player control
 * and page callbacks through the one main-looper Handler. Material preloading is delegated to
 * MaterialCache, whose completion callbacks reach the page through callPage. The diagnostic
 * getters return static fields directly without switching threads. openMovies and openSettings
 * start the native screens from the calling activity.
 */
package com.solvolio.tvlauncher.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solvolio.tvlauncher.MovieGridActivity;
import com.solvolio.tvlauncher.ui.SettingsActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 桌面网页的 JS 桥（window.TuboBridge）：背景音乐、素材缓存、打开影视和设置。
 * 网页的调用在 WebView 的后台线程到达，BgmPlayer 一律切回主线程驱动。
 */
public class WebBridge {

    public static final String NAME = "TuboBridge";

    private final Activity act;
    private final WebView web;
    private final BgmPlayer bgm;
    private final Handler main = new Handler(Looper.getMainLooper());

    public WebBridge(Activity act, WebView web, BgmPlayer bgm) {
        this.act = act;
        this.web = web;
        this.bgm = bgm;
    }

    /** urlsJson：音频地址的 JSON 数组串；volumePercent：系统音量上限 0-100。 */
    @JavascriptInterface
    public void playBgm(String urlsJson, final int volumePercent) {
        // The JSON is parsed on the calling thread and copied into a new list before the post, so
        // the player works on its own list.
        final ArrayList<String> urls = new ArrayList<String>(MaterialCache.jsonArrayToList(urlsJson));
        main.post(new Runnable() { public void run() { bgm.play(urls, volumePercent); } });
    }

    @JavascriptInterface
    public void setBgmVolume(final int percent) {
        main.post(new Runnable() { public void run() { bgm.setMaxVolume(percent); } });
    }

    @JavascriptInterface
    public void pauseBgm() {
        main.post(new Runnable() { public void run() { bgm.pause(); } });
    }

    @JavascriptInterface
    public void resumeBgm() {
        main.post(new Runnable() { public void run() { bgm.resume(); } });
    }

    @JavascriptInterface
    public void stopBgm() {
        main.post(new Runnable() { public void run() { bgm.stop(); } });
    }

    @JavascriptInterface
    public String bgmDiag() {
        return BgmPlayer.sLastDiag + " " + BgmPlayer.sLastUrl;
    }

    /** 批量预载素材；完成（见 MaterialCache.prepare）后调用网页的 onMaterialsReady()。 */
    @JavascriptInterface
    public void prepareMaterials(String urlsJson) {
        MaterialCache.prepare(act, MaterialCache.jsonArrayToList(urlsJson), new Runnable() {
            public void run() { callPage("onMaterialsReady", ""); }
        });
    }

    /** 预载一张素材；就绪后调用网页的 onMaterialReady(url)。 */
    @JavascriptInterface
    public void prepareMaterial(final String url) {
        MaterialCache.prepareOne(act, url, new Runnable() {
            // JSONObject.quote turns the URL into a quoted, escaped JavaScript string literal for
            // the callback argument.
            public void run() { callPage("onMaterialReady", JSONObject.quote(url)); }
        });
    }

    @JavascriptInterface
    public String readyFileUrl(String url) {
        return MaterialCache.readyFileUrl(act, url);
    }

    @JavascriptInterface
    public String materialDiag() {
        return MaterialCache.sDiag;
    }

    @JavascriptInterface
    public void openMovies() {
        act.startActivity(new Intent(act, MovieGridActivity.class));
    }

    @JavascriptInterface
    public void openSettings() {
        act.startActivity(new Intent(act, SettingsActivity.class));
    }

    private void callPage(final String fn, final String arg) {
        main.post(new Runnable() {
            // Example: fn onMaterialsReady with arg "" evaluates window.onMaterialsReady &&
            // window.onMaterialsReady(), so a page without that function gets no error; posted
            // because evaluateJavascript must run on the WebView's thread.
            public void run() { web.evaluateJavascript("window." + fn + " && window." + fn + "(" + arg + ")", null); }
        });
    }
}
