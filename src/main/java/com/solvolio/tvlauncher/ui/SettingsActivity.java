/*
 * Builds a settings and diagnostics screen that shows the device MAC, first IPv4 address, bound
 * room name and version, and wires each button to an action. Opening system settings goes through
 * a fallback chain: the standard settings intent, then a shell `am start`, then a fixed list of
 * settings packages, and finally a scan of installed apps whose label looks like settings. The
 * network test calls ConfigCache.fetchStatus on a background thread and posts the outcome back to
 * the UI thread. The MAC is read once in onCreate and stored in a field so the test can reuse it.
 */
package com.solvolio.tvlauncher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolio.tvlauncher.MainActivity;
import com.solvolio.tvlauncher.R;
import com.solvolio.tvlauncher.net.ConfigCache;
import com.solvolio.tvlauncher.util.MacUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Settings / diagnostics screen: MAC address, IP, bound room, version, network test, restart,
 * about & disclaimer, device activation, and a button to trigger an APK self-update.
 */
public class SettingsActivity extends Activity {

    /**
     * Both are assigned in onCreate before any listener can fire; result is the shared status line
     * written by both the network test and the update check.
     */
    private String mac;
    private TextView macText, ipText, roomText, versionText, result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Stored rather than re-read so the background network test sends the same MAC that is
        // displayed.
        mac = MacUtil.getMac(this);
        macText = findViewById(R.id.macText);
        ipText = findViewById(R.id.ipText);
        roomText = findViewById(R.id.roomText);
        versionText = findViewById(R.id.versionText);
        result = findViewById(R.id.result);

        macText.setText("MAC: " + mac);
        ipText.setText("IP: " + getIp());
        // show the bound room + current version so the user can verify what room this device serves
        // and what version is running
        String room = ConfigCache.getRoomName(this);
        // A null or empty room name shows the unbound placeholder instead of a blank label.
        roomText.setText("房间: " + (room == null || room.isEmpty() ? "未绑定" : room));
        // Combines the version code supplied by MainActivity with the package manager's
        // versionName, e.g. 12 and "1.3" display as "12 (1.3)".
        versionText.setText("当前版本: " + MainActivity.getCurrentVersionCode(this) + " (" + getVersionName() + ")");

        findViewById(R.id.deviceSettingsBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDeviceSettings();
            }
        });

        findViewById(R.id.testNetBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                test();
            }
        });

        // manual version update check
        findViewById(R.id.checkUpdateBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The status line is set before the call so the user sees feedback immediately;
                // any later outcome is reported by MainActivity.checkApkUpdate, not here.
                result.setText("正在检查版本更新…");
                MainActivity.checkApkUpdate(SettingsActivity.this, true);
            }
        });

        findViewById(R.id.restartBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restart();
            }
        });

        findViewById(R.id.aboutBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAbout();
            }
        });

        // re-open the device activation screen
        findViewById(R.id.activateDeviceBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ActivationActivity.class));
            }
        });
    }

    private String getVersionName() {
        // Any package-manager failure yields "unknown" instead of propagating, so onCreate always
        // completes.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "unknown"; }
    }

    private String getIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Exception e) {}
        return "未知";
    }

    private void openDeviceSettings() {
        String[] options = new String[] { "系统设置一", "系统设置二" };
        new AlertDialog.Builder(this).setTitle("打开本机设置").setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 runs the standard fallback chain and index 1 the brand picker; any other
                // index does nothing.
                if (which == 0) { openStandardSettings(); }
                else if (which == 1) { showBrandSettingsDialog(); }
            }
        }).show();
    }

    // About popup, opened on demand from the "关于" button
    private static final String DISCLAIMER_TEXT =
            "尊敬的用户：\n" +
            "在您安装并使用本桌面管理系统前，请仔细阅读本免责声明，一旦完成安装、登录及使用本软件，即代表您已完整知晓、理解并同意本声明全部条款。\n\n" +
            "1. 第三方软件相关免责\n" +
            "本软件仅提供终端桌面展示、设备授权管理、素材上传下发等基础管控功能，软件内置跳转、下载通道所指向的全部第三方应用、工具、播放器等程序，均由对应第三方主体独立开发、运营、维护。我方不参与第三方软件的开发、内容审核、服务运营，不对第三方软件的安全性、合规性、功能稳定性承担任何责任；您下载、安装、使用第三方软件产生的一切账号风险、版权纠纷、财产损失、法律责任，均由您自行承担。\n\n" +
            "2. 影音内容相关免责\n" +
            "本软件仅提供图片、视频素材的存储下发、本地播放调度能力，所有上传、存储、播放的影音影视资源均由您自主获取。我方不提供任何影视资源下载、分发服务，不存储、不审核、不控制您上传的影音内容，无法获知您素材的版权、合规状态。若您上传、播放的影音文件存在著作权侵权、色情、暴力、违法违规等问题，由此引发的全部民事赔偿、行政处罚、刑事责任，均由您独立承担，与我方无任何关联。\n\n" +
            "3. 使用者责任约定\n" +
            "您承诺仅在自身拥有合法使用权限的场所内使用本软件，保证上传至系统的所有图片、视频、文字素材具备完整合法版权或使用授权，不利用本软件从事任何违反法律法规、侵害他人知识产权及合法权益的行为。如因您违规使用造成第三方或监管部门追责，您需自行处理全部纠纷，并赔偿因此给我方造成的一切损失。\n\n" +
            "4. 其他说明\n" +
            "我方仅保障本软件自身基础管理功能正常运行，除本软件本体外，不承担任何第三方程序、外部影音内容带来的连带责任。若您不同意本声明条款，请立即终止安装、卸载本软件，停止一切使用行为。\n\n" +
            "售后咨询电话 400-000-0000";

    /**
     * The dialog shows the fixed disclaimer text, and its only button just dismisses it.
     */
    private void showAbout() {
        new AlertDialog.Builder(this)
                .setTitle("关于 · 免责声明")
                .setMessage(DISCLAIMER_TEXT)
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                })
                .show();
    }

    private void openStandardSettings() {
        Intent in = new Intent(Settings.ACTION_SETTINGS);
        // The new-task flag is added before starting. A successful start returns at once, and any
        // exception, such as no activity handling the action, falls through to the next attempt.
        try { in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(in); return; } catch (Exception ignored) {}
        // The shell command is waited for; the package-list and scan fallbacks below run when it
        // cannot start or exits with an error, e.g. when no activity answers the action either.
        try { if (Runtime.getRuntime().exec(new String[] { "sh", "-c", "am start -a android.settings.SETTINGS" }).waitFor() == 0) return; } catch (Exception e2) {}
        // Runs only when neither the intent nor the shell command succeeded: the known package
        // list is tried first, and the installed-app scan runs only if no listed package could be
        // started.
        if (!startKnownSettingsActivity()) openSettingsByScan();
    }

    private boolean startKnownSettingsActivity() {
        String[] pkgs = new String[] {
                "com.android.settings", "com.android.newsettings", "com.android.setting",
                "com.android.tv.settings",
                "com.cmcc.cmccsettings", "com.cmcc.settings",
                "com.xgimi.settings",
                "com.skyworth.settings", "com.tcl.settings",
                "com.hisense.settings", "com.letv.settings", "com.mstar.settings"
        };
        // Packages are tried in array order. A missing launch intent or an exception moves on to
        // the next one, and the first one that starts ends the search with true.
        for (String p : pkgs) {
            try {
                Intent it = getPackageManager().getLaunchIntentForPackage(p);
                if (it != null) { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); return true; }
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Collects launchable apps whose label looks like a settings app. pkgList and labelList are
     * filled in step so that a dialog item index maps directly to its package.
     */
    private void openSettingsByScan() {
        final List<String> pkgList = new ArrayList<String>();
        List<String> labelList = new ArrayList<String>();
        try {
            List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
            for (PackageInfo pi : packs) {
                String pkg = pi.packageName;
                // The launcher's own package is excluded so it never offers itself.
                if (pkg == null || pkg.equals(getPackageName())) continue;
                String label;
                try { label = getPackageManager().getApplicationLabel(pi.applicationInfo).toString(); }
                catch (Exception e) { label = pkg; }
                String lower = label.toLowerCase();
                // Lower-casing the label makes the English match case-insensitive, e.g. "TV
                // Settings" becomes "tv settings" and matches "setting".
                boolean match = lower.contains("设置") || lower.contains("setting") || lower.contains("settings");
                if (!match) continue;
                try {
                    // Apps without a launch entry are dropped because the picker could not start
                    // them.
                    if (getPackageManager().getLaunchIntentForPackage(pkg) == null) continue;
                } catch (Exception e) { continue; }
                pkgList.add(pkg);
                labelList.add(label + "  (" + pkg + ")");
            }
        } catch (Exception e) {
            // A failure partway through is only logged; whatever was collected before it is still
            // offered.
            Log.w("Tubo", "scan settings fail", e);
        }
        // An empty result shows a long toast and no dialog, since there would be nothing to pick.
        if (pkgList.isEmpty()) {
            Toast.makeText(this, "本机未安装任何「设置」应用（系统设置被精简），无法打开", Toast.LENGTH_LONG).show();
            return;
        }
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The launch intent is resolved again at click time; if it is null by then, the
                // click does nothing.
                Intent it = getPackageManager().getLaunchIntentForPackage(pkgList.get(which));
                if (it != null) { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); }
            }
        };
        new AlertDialog.Builder(this).setTitle("选择设置应用")
                .setItems(labelList.toArray(new String[0]), click).show();
    }

    /**
     * Filters a fixed list of settings packages down to those with a launch intent and shows them
     * by app label. When none are launchable, it falls back to the installed-app scan.
     */
    private void showBrandSettingsDialog() {
        String[] pkgs = new String[] {
                "com.android.settings",
                "com.android.newsettings",
                "com.android.setting",
                "com.android.tv.settings",
                "com.cmcc.cmccsettings",
                "com.cmcc.settings",
                "com.xgimi.settings",
                "com.skyworthdigital.settings",
                "com.coocaa.tvsettings",
                "com.xiaomi.mitv.settings",
                "com.tcl.settings",
                "com.hisense.tvsettings",
                "com.letv.tvsettings",
                "com.mstar.tvsettings",
        };
        // Declared final so the click listener below can read it, and it keeps only the launchable
        // packages in their original order.
        final ArrayList<String> finalPkgs = new ArrayList<String>();
        for (String p : pkgs) {
            try {
                if (getPackageManager().getLaunchIntentForPackage(p) != null) {
                    finalPkgs.add(p);
                }
            } catch (Exception ignored) {}
        }
        if (finalPkgs.isEmpty()) { openSettingsByScan(); return; }
        String[] labels = new String[finalPkgs.size()];
        for (int i = 0; i < finalPkgs.size(); i++) {
            String p = finalPkgs.get(i);
            // labels[i] always corresponds to finalPkgs.get(i). If the label lookup fails, the
            // package name is shown instead.
            try { labels[i] = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(p, 0)).toString(); } catch (Exception e) { labels[i] = p; }
        }
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent it = getPackageManager().getLaunchIntentForPackage(finalPkgs.get(which));
                if (it != null) { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); }
            }
        };
        new AlertDialog.Builder(this).setTitle("选择系统设置").setItems(labels, click).show();
    }

    /**
     * The progress text is set on the UI thread before the status fetch starts on a new thread, so
     * the screen is not held up while it runs.
     */
    private void test() {
        result.setText("网络测试中...");
        new Thread(new Runnable() {
            public void run() {
                final String s = ConfigCache.fetchStatus(SettingsActivity.this, mac);
                // A null status means the server could not be reached; any other value is shown
                // after the connected prefix.
                final String text = s == null ? "网络不通，请检查服务器地址或网络" : "连通，状态：" + s;
                // Views may only be changed on the UI thread, so the text is posted back with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() { result.setText(text); }
                });
            }
        }).start();
    }

    private void restart() {
        // Builds the app's own launch intent with CLEAR_TOP, so the launch activity is brought to
        // the front and activities above it are cleared.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here removes the settings screen so it does not stay behind the relaunched
        // activity.
        finish();
    }
}
