/*
 * Plays a list of audio URLs in a loop with MediaPlayer while keeping the system music-stream
 * volume at or below a percentage cap. play() stores the list and the cap, then runs manageVolume,
 * requestFocus and startCurrent in that order. startCurrent builds one MediaPlayer per track, and
 * its completion and error callbacks advance idx and call back into startCurrent or nextOnFailure.
 * These callbacks, the focus listener and the delayed retries all share playing, paused, idx and
 * failStreak. suspendForExternal pauses and gives up focus until resume(); keepAlive re-asserts
 * volume, focus and playback unless suspended.
 */
package com.solvolio.tvlauncher.bridge;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvolio.tvlauncher.MainActivity;

import java.util.ArrayList;

/**
 * 极简 BGM 播放器：
 *  - 按列表顺序循环播放；某首失败则切到下一首，全部失败则 15 秒后重试
 *  - 音量：系统媒体音量上限 = 服务端设定（百分比，默认40，绝不越过）
 *  - 用户在上限内手动调过系统音量后，只降不升，不再覆盖
 *  - 未手动调过：每次都把系统音量压到上限以内
 *  - 可暂停/续播；让出给外部音频期间不会被 keepAlive 拉回
 */
public class BgmPlayer {

    /**
     * Static, so the latest status and URL are shared by every instance and can be read without a
     * reference to a player.
     */
    public static String sLastDiag = "未播放";
    public static String sLastUrl = "";

    private static final String VOL_PREFS = "tubo_bgm_vol";

    private final Context ctx;
    private ArrayList<String> urls;
    /**
     * Index of the next track to try; it may run past the end of the list and is wrapped back to 0
     * in startCurrent.
     */
    private int idx = 0;
    private MediaPlayer mp;
    private float volume = 1.0f;       // 软件音量(保持全量)，真正限幅靠 maxVolume
    private boolean playing = false;
    private boolean paused = false;
    private int pausedPosition = 0;
    private AudioManager.OnAudioFocusChangeListener afListener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Consecutive failures since the last successful prepare; reset to 0 in onPrepared, in play(),
     * and when it reaches the list size.
     */
    private int failStreak = 0;

    // --- 音量控制 ---
    private int maxVolume = 40;        // 上限 0-100，默认40。用户可把系统音量拉到此值，绝不越过
    private boolean userAdjustedVolume = false; // true=用户手调过，只降不升；false=每次钳到上限
    /**
     * -1 means no reading yet, so the first manageVolume call cannot mistake the current volume
     * for a user change.
     */
    private int lastStreamStep = -1;   // 我方最近一次设/看到的系统音量(步单位)
    private boolean settingInternally = false; // 正在设系统音量时，忽略自身回调
    private boolean externalSuspended = false; // 已让出给其它 App 音频(暂停中)，防止 keepAlive/焦点回收把我们拉回来播放

    public BgmPlayer(Context ctx) {
        // Keeps the application context, so the player holds no reference to the Activity or other
        // caller that created it.
        this.ctx = ctx.getApplicationContext();
        loadVolPrefs();
    }

    private void saveVolPrefs() {
        try {
            ctx.getSharedPreferences(VOL_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("adjusted", userAdjustedVolume).apply();
        } catch (Exception ignore) {}
    }

    /** 开始播放 urls 列表；volumePercent 为系统音量上限（0-100）。 */
    public void play(ArrayList<String> urls, int volumePercent) {
        // Keeps the caller's list itself, so later changes to that list affect which tracks are
        // played.
        this.urls = urls;
        // Clamped into 0..100: -5 becomes 0 and 150 becomes 100.
        this.maxVolume = (volumePercent < 0) ? 0 : (volumePercent > 100 ? 100 : volumePercent); // 上限
        this.volume = 1.0f; // 软件音量保持全量，真正控制交给系统音量上限
        this.idx = 0; this.paused = false; this.pausedPosition = 0; this.playing = true; this.failStreak = 0;
        this.externalSuspended = false;
        handler.removeCallbacksAndMessages(null); // 旧列表待执行的失败重试作废
        int sys = -1;
        try { sys = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC); } catch (Exception ignore) {}
        Log.e("TuboBgm", "play tracks=" + (urls == null ? 0 : urls.size()) + " maxVol=" + volumePercent + " userAdj=" + userAdjustedVolume + " sysVol=" + sys);
        // 每次开播都重新评估/接管系统音量
        manageVolume();
        // manageVolume has already run, so the first track does not start above the cap.
        requestFocus();
        startCurrent();
    }

    /** 设置系统音量上限（0-100 %）。 */
    public void setMaxVolume(int percent) {
        // Same clamp as play(); manageVolume below applies the new cap to the current system
        // volume.
        if (percent < 0) percent = 0; else if (percent > 100) percent = 100;
        this.maxVolume = percent;
        // 若当前音量超出新上限，立即压回去
        manageVolume();
    }

    /**
     * 管理系统媒体音量使其不超过 maxVolume：
     *  - 系统音量被我方以外的动作改变时，记为用户手动调节；此后只在超过上限时压回，不再拉升。
     *  - 未手动调过：超过上限则压到上限；为0则抬到上限（上限为0时抬到1）。
     */
    private void manageVolume() {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) return;
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The percentage is converted to stream steps: with 15 steps and a 40% cap, round(6.0)
            // gives 6; with a 33% cap, 4.95 rounds to 5.
            int cap = Math.max(0, Math.min(max, Math.round(max * (maxVolume / 100.0f))));

            // Only a difference from our last reading counts as a user change, and never on the
            // first call, while lastStreamStep is still -1.
            if (lastStreamStep >= 0 && cur != lastStreamStep && !settingInternally) {
                // 音量被我方以外的动作改变 => 用户手动调节，记住并此后不再覆盖
                userAdjustedVolume = true;
                saveVolPrefs();
            }
            if (!userAdjustedVolume) {
                // 从未手动调过：每次都确保不超过上限
                // A 0% cap counts as 1 step here, so a muted never-adjusted device always ends up
                // audible and is not pulled back to 0 on the next call.
                if (cap <= 0) cap = 1; // 上限为0则抬到最低1
                // Example: the stream is at 0 with a cap of 6, so it is raised to 6.
                if (cur <= 0) {
                    settingInternally = true;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, cap, 0);
                    settingInternally = false;
                    // The volume is read back, not assumed to be cap, so the next comparison uses
                    // what the system actually holds.
                    lastStreamStep = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    sLastDiag = "系统媒体音量为0，已按封顶抬至" + lastStreamStep + "/" + max;
                } else if (cur > cap) {
                    settingInternally = true;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, cap, 0);
                    settingInternally = false;
                    lastStreamStep = cap;
                } else {
                    lastStreamStep = cur;
                }
            } else {
                // 用户调过：只降不升，不覆盖用户在上限内的自由调节
                if (cur > cap) {
                    settingInternally = true;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, cap, 0);
                    settingInternally = false;
                    lastStreamStep = cap;
                } else {
                    lastStreamStep = cur;
                }
            }
        } catch (Exception ignore) {}
    }

    private void requestFocus() {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // The listener is created once and reused, so abandonAudioFocus later removes the same
            // registration; focus itself is requested again on every call.
            if (afListener == null) {
                afListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            if (externalSuspended) return; // 已让出给其它 App，不再抢焦点回来
                            manageVolume(); // 重新拿回焦点时核一次系统音量
                            // A track paused earlier resumes from pausedPosition; a playing list
                            // with no player starts its current track from the beginning.
                            if (playing && paused && mp != null) {
                                try {
                                    mp.seekTo(pausedPosition); // 续播而非从头
                                    mp.start();
                                    paused = false; sLastDiag = "播放中(焦点回收)";
                                } catch (Exception ignore) {}
                            } else if (playing && mp == null) {
                                startCurrent();
                            }
                        }
                        // 其它焦点变化不处理
                    }
                };
            }
            am.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception ignore) {}
    }

    private void startCurrent() {
        // Returns without effect when stopped, paused, or given no list or an empty one.
        if (!playing || paused || urls == null || urls.isEmpty()) return;
        // Example: with 3 URLs, idx 3 wraps to 0 and the list starts over.
        if (idx >= urls.size()) idx = 0;
        final String url = urls.get(idx);
        sLastUrl = url; sLastDiag = "连接中…";
        Log.e("TuboBgm", "startCurrent idx=" + idx + " url=" + url);
        MediaPlayer player = null;
        try {
            // The previous player is released before a new one is built, so only one exists at a
            // time.
            if (mp != null) { try { mp.release(); } catch (Exception ignore) {} mp = null; }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(volume, volume);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer m) {
                    Log.e("TuboBgm", "onPrepared playing=" + playing + " url=" + sLastUrl);
                    // A prepare that completes after stop() leaves the player idle, because
                    // playing is false by then.
                    if (playing) { m.start(); failStreak = 0; sLastDiag = "播放中"; }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Advances to the next track; the wrap at the end of the list happens in
                // startCurrent.
                @Override public void onCompletion(MediaPlayer m) { idx++; if (playing && !paused) startCurrent(); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer m, int what, int extra) {
                    sLastDiag = "错误 what=" + what + " extra=" + extra + MainActivity.explainMpError(what, extra);
                    Log.e("TuboBgm", "onError what=" + what + " extra=" + extra + " url=" + sLastUrl);
                    nextOnFailure();
                    return true;
                }
            });
            // A value starting with "/" is passed as a file path; anything else is parsed as a URI
            // and opened with the app context.
            if (url.startsWith("/")) player.setDataSource(url);
            else player.setDataSource(ctx, Uri.parse(url));
            player.prepareAsync();
            // mp is set only after prepareAsync returns without throwing; otherwise the new player
            // is released and the failure path runs.
            mp = player;
        } catch (Exception e) {
            sLastDiag = "创建失败:" + e;
            if (player != null) try { player.release(); } catch (Exception ignore) {}
            nextOnFailure();
        }
    }

    private void nextOnFailure() {
        // idx advances even when stopped or paused, so the next start tries the following track.
        idx++; failStreak++;
        if (!playing || paused) return;
        final int total = (urls == null) ? 0 : urls.size();
        long delay = 1200;
        // Example: with 3 URLs, the third failure in a row makes failStreak 3, so idx returns to 0
        // and the retry waits 15000 ms instead of 1200.
        if (total > 0 && failStreak >= total) {
            failStreak = 0; idx = 0; delay = 15000;
            sLastDiag = sLastDiag + " | 全部失败，15秒后重试";
        }
        // A pending retry is not cancelled by stop(). It still runs, but startCurrent returns
        // early once playing is false; play() cancels it, so it cannot restart the new list.
        handler.postDelayed(new Runnable() { @Override public void run() { startCurrent(); } }, delay);
    }

    public void stop() {
        // The list and idx are kept; only the player is stopped and released.
        playing = false; paused = false; pausedPosition = 0;
        if (mp != null) { try { mp.stop(); } catch (Exception ignore) {} try { mp.release(); } catch (Exception ignore) {} mp = null; }
    }

    /** 暂停播放并记住进度，resume 续播。 */
    public void pause() {
        // Does nothing when no player exists, for example between a failed track and its retry, so
        // paused stays false in that case.
        if (mp != null && playing && !paused) {
            try { pausedPosition = mp.getCurrentPosition(); mp.pause(); paused = true; } catch (Exception ignore) {}
        }
    }

    /**
     * 让出给本 App 外音频：暂停 + 释放音频焦点。
     * 期间 keepAlive/焦点回收一律不得把它拉回（externalSuspended）。须 resume() 才恢复。
     */
    public void suspendForExternal() {
        // From here on, the focus listener and keepAlive return early until resume() clears the
        // flag.
        externalSuspended = true;
        pause();
        abandonFocus();
    }

    private void abandonFocus() {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null && afListener != null) am.abandonAudioFocus(afListener);
        } catch (Exception ignore) {}
    }

    /** 恢复：按上限重设媒体音量 + 重新申请音频焦点 + 续播。 */
    public void resume() {
        externalSuspended = false;
        restoreBgmVolume();
        requestFocus();
        // When nothing is paused or no player exists, nothing restarts here; keepAlive starts the
        // missing player.
        if (mp != null && paused) {
            try { mp.seekTo(pausedPosition); mp.start(); paused = false; }
            catch (Exception e) { startCurrent(); } // seek 失败兜底
        }
    }

    /** 按上限重新设媒体音量。 */
    private void restoreBgmVolume() {
        // After stop() the system volume is left untouched.
        if (!playing) return;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            int maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (maxMusic <= 0) return;
            // 上限≤0 时不改媒体音量
            if (maxVolume <= 0) {
                lastStreamStep = am.getStreamVolume(AudioManager.STREAM_MUSIC); // 记录当前值，防误判为用户手调
                return;
            }
            // The stream is set to the cap itself, even after a user adjustment: with 15 steps and
            // 40%, a user setting of 3 becomes 6.
            int v = Math.max(0, Math.min(maxMusic, Math.round(maxMusic * (maxVolume / 100.0f))));
            // lastStreamStep is updated to the value just set, so the next manageVolume does not
            // count this change as a user adjustment.
            settingInternally = true; am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0); settingInternally = false; lastStreamStep = v;
        } catch (Exception ignore) {}
    }

    public void keepAlive() {
        // Each call re-checks the volume, requests focus again, and starts a track if there is no
        // player and nothing is paused.
        if (!playing) return;
        if (externalSuspended) return; // 已让出给外部音频：不擅自接管焦点/恢复播放
        manageVolume();
        requestFocus();
        if (mp == null && !paused) startCurrent();
    }

    /** 不读取已保存的 adjusted 标记，每次创建都视为未手动调节。 */
    private void loadVolPrefs() {
        userAdjustedVolume = false;
    }

    public boolean isPaused() { return paused; }
    /**
     * Stays true while paused or suspended; only stop() sets playing to false.
     */
    public boolean isPlaying() { return playing; }
}
