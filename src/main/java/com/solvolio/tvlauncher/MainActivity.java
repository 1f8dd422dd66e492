/*
 * Hosts the launcher's desktop: onCreate sets up a full-screen WebView, exposes a WebBridge to it,
 * loads the desktop page from the server root with this device's MAC and then starts a silent
 * update check. The BgmPlayer made here is shared by two sides. The bridge uses it to play the
 * page's music, and the lifecycle methods yield it in onPause, bring it back in onResume and stop
 * it in onDestroy. checkApkUpdate runs on its own thread, compares the server's version reply with
 * the installed version code and hands a downloaded APK to the system installer.
 */
package com.solvolio.tvlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solvolio.tvlauncher.bridge.BgmPlayer;
import com.solvolio.tvlauncher.bridge.MaterialCache;
import com.solvolio.tvlauncher.bridge.WebBridge;
import com.solvolio.tvlauncher.net.ApiClient;
import com.solvolio.tvlauncher.net.ConfigCache;
import com.solvolio.tvlauncher.util.MacUtil;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 桌面主界面：全屏 WebView 打开服务器下发的桌面页，网页通过 JS 桥驱动背景音乐和素材缓存。
 * 启动时静默检查一次版本更新。
 */
public class MainActivity extends Activity {

    private WebView webView;
    private BgmPlayer bgm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the bridge, which receives this same instance.
        bgm = new BgmPlayer(this);
        webView = findViewById(R.id.webview);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // 网页用 file:// 地址播放已缓存到本地的素材
        ws.setAllowFileAccess(true);
        // Lets the page start music or video without a key press or touch.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // With a WebViewClient set, links the page follows open inside this WebView instead of
        // being handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl because an interface added with addJavascriptInterface is only
        // visible to pages loaded after the call.
        webView.addJavascriptInterface(new WebBridge(this, webView, bgm), WebBridge.NAME);
        String url = ConfigCache.resolveRoot(this) + "/desktop/";
        // The MAC is URL-encoded, so AA:BB:… travels as AA%3ABB%3A…; if encoding throws, the page
        // is loaded without the mac parameter.
        try { url += "?mac=" + URLEncoder.encode(MacUtil.getMac(this), "UTF-8"); } catch (Exception ignored) {}
        webView.loadUrl(url);

        // Silent mode shows no toasts, but a newer version is still downloaded and the installer
        // still opened.
        checkApkUpdate(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到桌面：恢复让出的背景音乐
        if (bgm.isPlaying()) { bgm.resume(); bgm.keepAlive(); }
    }

    @Override
    protected void onPause() {
        // 桌面不在前台（打开影视、设置或其它应用）：背景音乐让出
        bgm.suspendForExternal();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        bgm.stop();
        webView.destroy();
        super.onDestroy();
    }

    /** android.media.MediaPlayer 错误码的简短中文说明，附在 BGM 诊断文字后面。 */
    public static String explainMpError(int what, int extra) {
        // An unlisted what becomes its number, e.g. 3 gives "错误3", and an unlisted extra adds no
        // cause at all.
        String w;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: w = "媒体服务崩溃"; break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: w = "未知错误"; break;
            default: w = "错误" + what;
        }
        String e;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO: e = "读取失败，网络或文件不可达"; break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED: e = "文件损坏"; break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: e = "格式不支持"; break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: e = "超时"; break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM: e = "系统底层错误"; break;
            default: e = null;
        }
        // Example: MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO returns " (未知错误，读取失败，网络或文件不可达)"; the
        // leading space lets it be appended directly to diagnostic text.
        return " (" + w + (e == null ? "" : "，" + e) + ")";
    }

    /** 已安装的版本号。 */
    public static int getCurrentVersionCode(Context ctx) {
        // Any lookup failure yields 0, so every server version_code above 0 then counts as newer.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; } catch (Exception e) { return 0; }
    }

    /**
     * 向服务器查询最新版本；比已安装的新就下载 APK 并打开系统安装器。
     * manual=true（用户手动检查）时，已是最新或检查失败也弹提示。
     */
    public static void checkApkUpdate(final Activity act, final boolean manual) {
        // The application context does the network and file work; act is used to reach the UI
        // thread for toasts.
        final Context app = act.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    String resp = ApiClient.get(ConfigCache.resolveServer(app) + "/version");
                    if (resp == null) {
                        msg = "检查更新失败，请检查网络或服务器地址";
                    } else {
                        JSONObject js = new JSONObject(resp);
                        // A reply without version_code reads as 0 and so never counts as newer
                        // than the installed version.
                        int latest = js.optInt("version_code", 0);
                        if (latest <= getCurrentVersionCode(app)) {
                            msg = "已是最新版本";
                        } else {
                            if (manual) toast(act, "发现新版本 " + js.optString("version_name", "" + latest) + "，正在下载…");
                            // One file per version under files/update, e.g. latest 2 gives
                            // update/tubo-2.apk.
                            final File apk = new File(new File(app.getFilesDir(), "update"), "tubo-" + latest + ".apk");
                            apk.getParentFile().mkdirs();
                            // A missing apk_url is passed as an empty string; a false result from
                            // download ends in the download-failed message.
                            if (MaterialCache.download(js.optString("apk_url", ""), apk)) {
                                act.runOnUiThread(new Runnable() {
                                    public void run() { openInstaller(app, apk); }
                                });
                                // Returning here skips the closing toast, so a successful manual
                                // update shows only the installer.
                                return;
                            }
                            msg = "新版本下载失败";
                        }
                    }
                } catch (Exception e) {
                    // JSON parse errors also land here, with the exception message appended.
                    msg = "检查更新失败：" + e.getMessage();
                }
                // In silent mode every outcome, success or failure, passes without a message.
                if (manual) toast(act, msg);
            }
        }, "apk-update").start();
    }

    private static void toast(final Activity act, final String msg) {
        act.runOnUiThread(new Runnable() {
            // Posted to the UI thread because the update thread is the caller.
            public void run() { Toast.makeText(act.getApplicationContext(), msg, Toast.LENGTH_LONG).show(); }
        });
    }

    private static void openInstaller(Context ctx, File apk) {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk)
                : Uri.fromFile(apk);
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because ctx is the application context, not an activity; the read
        // grant lets the installer open the content Uri.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(in);
    }
}
