package com.solvolio.tvlauncher.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * 素材持久预载缓存。
 *
 * 把素材在后台下载到本机持久目录（/sdcard/Android/data/<pkg>/files/materials/，
 * 不需要 WRITE_EXTERNAL_STORAGE），之后可通过 file:// 直接从本地读取。
 *
 * 文件名 = 原始 URL 的 MD5 + 原后缀。同一个 url 永远映射同一文件，天然去重。
 * 下载用 .part → 校验 size → rename，不产出半文件。
 *
 * 批量预载全部成功时，会删除不在当前列表里的孤儿文件。
 */
public class MaterialCache {

    private static final String DIR_NAME = "materials";

    /**
     * URLs confirmed complete in this process; prepare and prepareOne skip them without any disk
     * or network check. This class only adds entries and never removes them.
     */
    private static final Set<String> sVerified = Collections.synchronizedSet(new HashSet<String>());
    /**
     * ensureOne adds a URL right before downloading and removes it in a finally block, so a second
     * caller for the same URL backs off, and prunePersisted spares that URL's .part file.
     */
    private static final Set<String> sDownloading =
            Collections.synchronizedSet(new HashSet<String>());
    /**
     * Written only by prepare's worker thread; volatile so readers on other threads see the latest
     * text.
     */
    public static volatile String sDiag = "未开始";
    /**
     * Set at the start of prepare and cleared in its finally block, so a batch call that arrives
     * mid-run returns at once without ever running its onDone.
     */
    private static volatile boolean sBusy = false;
    /**
     * 是否已跑过至少一轮。
     * 首轮无论下没下新东西都回调一次 onDone；之后只有真正下了新东西才回调。
     */
    private static volatile boolean sEverPrepared = false;

    /**
     * 本地素材目录（不存在则创建）。
     * 用 app 专属外部目录 Android/data/<pkg>/files/materials/：免写权限。
     * 拿不到外部目录则回落到内部 app 目录。
     */
    public static File dir(Context ctx) {
        File root = null;
        try { root = ctx.getExternalFilesDir(null); } catch (Exception ignored) {}
        if (root == null) root = ctx.getFilesDir();
        File d = new File(root, DIR_NAME);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 原始 url → 本地文件名（md5 + 原后缀）。没后缀就直接 md5。 */
    public static String nameFor(String url) {
        return md5(url) + extOf(url);
    }

    /** url → 本地 File（可能还不存在）。 */
    public static File fileFor(Context ctx, String url) {
        return new File(dir(ctx), nameFor(url));
    }

    /**
     * 已就绪（存在且 size>0）返回其绝对路径；否则 null。
     * 本地路径（file: 或 /）不做映射，返回 null。
     */
    public static String readyPath(Context ctx, String url) {
        if (url == null || url.length() == 0) return null;
        // A null result tells callers to use the URL unchanged.
        if (url.startsWith("file:") || url.startsWith("/")) return null;
        try {
            File f = fileFor(ctx, url);
            // Only existence and a non-zero length are checked here, not the remote size.
            if (f.exists() && f.length() > 0) return f.getAbsolutePath();
        } catch (Exception ignored) {}
        return null;
    }

    /** 已就绪则返回可直接喂给 <video>/<img> 的 file:// 地址，否则 ""。 */
    public static String readyFileUrl(Context ctx, String url) {
        String p = readyPath(ctx, url);
        return p == null ? "" : ("file://" + p);
    }

    /**
     * 单张预载：已就绪立即回调；否则在后台补这一张，完成后回调。
     */
    public static void prepareOne(final Context ctx, final String mediaUrl, final Runnable onReady) {
        if (mediaUrl == null || mediaUrl.length() == 0) {
            if (onReady != null) onReady.run();
            return;
        }
        if (mediaUrl.startsWith("file:") || mediaUrl.startsWith("/")) {
            if (onReady != null) onReady.run();             // 已经是本地的
            return;
        }
        if (sVerified.contains(mediaUrl)) {
            if (onReady != null) onReady.run();
            return;
        }
        if (readyPath(ctx, mediaUrl) != null) {             // 已在磁盘 → 秒过
            if (onReady != null) onReady.run();
            return;
        }
        final Context app = ctx.getApplicationContext();
        // 已有人在下这一张 → 别另起一份；轮询等它落盘（上限 15s）
        if (sDownloading.contains(mediaUrl)) {
            new Thread(new Runnable() { public void run() {
                // Polls at most 30 times at 500 ms, which is about 15 s. onReady runs whether or
                // not the file appeared, so the callback must call readyPath itself.
                for (int i = 0; i < 30 && readyPath(app, mediaUrl) == null; i++) {
                    try { Thread.sleep(500); } catch (Exception ignored) {}
                }
                if (onReady != null) onReady.run();
            }}, "mc-wait").start();
            return;
        }
        // onReady runs on this background thread even when ensureOne fails.
        new Thread(new Runnable() { public void run() {
            try { ensureOne(app, mediaUrl); } catch (Exception ignored) {}
            if (onReady != null) onReady.run();
        }}, "mc-one").start();
    }

    /**
     * 批量预载：urls 是要缓存的素材 url 列表。
     * 后台串行下载，不阻塞调用方。首轮之后，没有新下载就不回调。
     * 本函数会据此列表回收本地孤儿。
     */
    public static void prepare(final Context ctx, final List<String> urls, final Runnable onDone) {
        // For an empty list, onDone runs synchronously on the caller's thread and sEverPrepared
        // stays unchanged.
        if (urls == null || urls.isEmpty()) {
            sDiag = "无素材";
            if (onDone != null) onDone.run();
            return;
        }
        if (sBusy) return;                       // 同一时刻只跑一轮
        sBusy = true;
        // 用 applicationContext 避免 activity 销毁后泄漏；dir() 对 app context 同样工作
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                // ok counts usable files, got counts fresh downloads and fail counts URLs that
                // have no file.
                int ok = 0, got = 0, fail = 0;
                try {
                    for (int i = 0; i < urls.size(); i++) {
                        String u = urls.get(i);
                        if (u == null || u.length() == 0) continue;
                        if (u.startsWith("file:") || u.startsWith("/")) continue;
                        if (sVerified.contains(u)) { ok++; continue; }   // 本进程已校验
                        sDiag = "存档中 " + (i + 1) + "/" + urls.size();
                        // Each ensureOne call blocks on a HEAD request and possibly a full
                        // download, so a run lasts as long as all of them together.
                        int r = ensureOne(app, u);       // 逐张：验size→缺失/不齐才下载
                        if (r == 2) { got++; ok++; }
                        else if (r == 1) ok++;
                        else fail++;
                    }
                    // 只在本轮全部到位时才回收本地孤儿
                    if (fail == 0) prunePersisted(app, urls);
                } catch (Exception e) {
                    // An exception stops the loop before prunePersisted runs. This message is
                    // overwritten by the summary below.
                    sDiag = "异常:" + e;
                } finally {
                    sBusy = false;
                }
                // Empty and local URLs count in the total but not in ok. For example, 10 URLs with
                // 2 fresh downloads and 1 failure give ok=9, so the text shows 9/10, the new and
                // failed counts, and the directory size.
                sDiag = "本地" + ok + "/" + urls.size()
                        + (got > 0 ? " 新下载" + got : "")
                        + (fail > 0 ? " 失败" + fail : "")
                        + " " + humanSize(dirSize(app));
                // 有新下载 → 回调；没有新下载时只在首轮回调一次
                boolean needNotify = (got > 0) || !sEverPrepared;
                // sEverPrepared is set only when a callback exists, so a first run without onDone
                // still lets the next run count as the first. Exceptions from onDone are
                // swallowed.
                if (onDone != null && needNotify) {
                    sEverPrepared = true;
                    try { onDone.run(); } catch (Exception ignored) {}
                }
            }
        }, "material-cache").start();
    }

    /**
     * 确保一张素材落盘。本地已有且大小与服务器 Content-Length 一致
     * （或服务器不给长度）即视为完整；否则重新下载。
     *
     * 返回：2=本轮下载了新文件；1=本地已有（含下载失败但本地文件仍在的回退）；
     *       0=拿不到。
     */
    private static int ensureOne(Context ctx, String url) {
        File f = null;
        try { f = fileFor(ctx, url); } catch (Exception ignored) { return 0; }
        // A zero-length leftover counts as missing.
        boolean exists = f.exists() && f.length() > 0;
        long remote = headSize(url);
        // remote <= 0 covers a failed HEAD, a missing header and a zero length. In each case the
        // local file is trusted, so working offline costs only the HEAD timeout for each URL.
        if (exists && (remote <= 0 || f.length() == remote)) { sVerified.add(url); return 1; }
        // If another thread owns this download, report the current file instead of waiting for it.
        if (!sDownloading.add(url)) return exists ? 1 : 0;
        try {
            if (download(url, f)) { sVerified.add(url); return 2; }
            if (exists) { sVerified.add(url); return 1; }   // 新版拿不到，旧版兜底
            return 0;
        } finally { sDownloading.remove(url); }
    }

    /** HEAD 取 Content-Length；失败返回 -1。 */
    private static long headSize(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            // Any status outside 2xx is treated the same as having no length.
            if (code < 200 || code >= 300) return -1;
            String cl = c.getHeaderField("Content-Length");
            if (cl == null) return -1;
            // A malformed header throws NumberFormatException, which is caught below and gives -1.
            return Long.parseLong(cl.trim());
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** 下载到 .part，校验后 rename。成功返回 true。 */
    public static boolean download(String urlStr, File dest) {
        // The .part file sits in the same directory as dest, so renameTo stays on one filesystem.
        File tmp = new File(dest.getAbsolutePath() + ".part");
        HttpURLConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return false;
            // Stays -1 when the header is missing or unparsable, which turns off the length check
            // below.
            long expect = -1;
            try {
                String cl = c.getHeaderField("Content-Length");
                if (cl != null) expect = Long.parseLong(cl.trim());
            } catch (Exception ignored) {}

            in = c.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16 * 1024];
            int n;
            long got = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                got += n;
            }
            out.flush();
            // Closed before the checks and the rename so the bytes are written out. Setting out to
            // null prevents a second close in finally.
            try { out.close(); } catch (Exception ignored) {}
            out = null;

            // 校验：拿到正文且（知道长度就要对得上）才承认这份文件
            if (got <= 0) { tmp.delete(); return false; }
            // A truncated body, for example 900 of 1000 bytes, is discarded and dest keeps its old
            // content.
            if (expect > 0 && got != expect) { tmp.delete(); return false; }

            // Clears the way for renameTo. Until the rename completes, readyPath reports the file
            // as missing.
            if (dest.exists()) dest.delete();
            if (tmp.renameTo(dest)) return true;
            tmp.delete();
            return false;
        } catch (Exception e) {
            try { if (tmp.exists()) tmp.delete(); } catch (Exception ignored) {}
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * 删除不在列表里的孤儿文件以及残留的 .part 文件：
     * 仅当 srcList 里有可缓存的 url 时才删，且只删文件名不在其 md5 集合里的文件。
     */
    private static void prunePersisted(Context ctx, List<String> srcList) {
        try {
            Set<String> keep = new HashSet<String>();
            for (String u : srcList) {
                if (u == null || u.length() <= 0) continue;
                if (u.startsWith("file:") || u.startsWith("/")) continue;
                keep.add(nameFor(u));
            }
            // If every URL is empty or local, keep is empty and nothing is deleted.
            if (keep.isEmpty()) return;          // 空存档不删，怕误杀
            File d = dir(ctx);
            File[] files = d.listFiles();
            if (files == null) return;
            Set<String> writing = new HashSet<String>();
            // Iterating a synchronizedSet requires holding its lock; this takes a snapshot of the
            // active .part names.
            synchronized (sDownloading) { for (String u : sDownloading) writing.add(nameFor(u) + ".part"); }
            for (File f : files) {
                if (!f.isFile()) continue;
                String name = f.getName();
                // A .part file is removed unless its url is still downloading.
                if (name.endsWith(".part")) { if (!writing.contains(name)) f.delete(); continue; }  // 残留半成品清掉
                // Removes any completed file whose name is not derived from this list, including
                // files that prepareOne fetched for other URLs.
                if (!keep.contains(name)) f.delete();
            }
        } catch (Exception ignored) {}
    }

    /** 把网页传来的 JSON 数组串解析成 List<String>（去空去重，保留顺序）。 */
    public static List<String> jsonArrayToList(String json) {
        // Input that is not valid JSON leaves the list empty, and prepare then treats it as having
        // no materials.
        List<String> out = new ArrayList<String>();
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                String u = a.optString(i, "");
                // A duplicate keeps the position of its first occurrence.
                if (u != null && u.length() > 0 && !out.contains(u)) out.add(u);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static long dirSize(Context ctx) {
        long s = 0;
        try {
            File d = dir(ctx);
            File[] fs = d.listFiles();
            // Includes .part files that are still being written.
            if (fs != null) for (File f : fs) if (f.isFile()) s += f.length();
        } catch (Exception ignored) {}
        return s;
    }

    /**
     * 1536 gives "1K" because of integer division, and 3145728 gives "3.0M".
     */
    private static String humanSize(long b) {
        if (b <= 0) return "0B";
        if (b < 1024) return b + "B";
        if (b < 1024 * 1024) return (b / 1024) + "K";
        return String.format(Locale.US, "%.1fM", b / (1024.0 * 1024.0));
    }

    /** 取 url 路径尾部后缀（含点，如 .mp4）；看不出来返回 ""。 */
    private static String extOf(String url) {
        try {
            String u = url;
            int q = u.indexOf('?');
            // Only the query is stripped; a #fragment stays and can prevent an extension from
            // being found.
            if (q > 0) u = u.substring(0, q);
            int dot = u.lastIndexOf('.');
            if (dot > 0 && dot < u.length() - 1) {
                String ext = u.substring(dot);
                if (ext.length() <= 6 && ext.indexOf('/') < 0) return ext.toLowerCase(Locale.US);
            }
        } catch (Exception ignored) {}
        return "";
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                // Masking with 0xFF avoids negative hex, and single digits are zero-padded (0x0A
                // becomes "0a"), so the name is always 32 lowercase characters.
                String h = Integer.toHexString(x & 0xFF);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Exception e) {
            // 兜底用 hashCode 保证稳定命名
            return Integer.toHexString(s.hashCode());
        }
    }
}
