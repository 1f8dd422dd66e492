/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It really opens the media (an HTTP GET, or
 * a local file) off the main thread and reports to its listener on the main thread, as the player
 * does: Buffering then Playing when the media opens, EncounteredError when it cannot, Stopped on
 * stop, EndReached when the playback clock reaches a known length. Nothing is decoded or drawn.
 * The length is known when the server sends X-Content-Duration (seconds).
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {

    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** The video output: it takes the view and its size, and draws nothing. */
    public static class Vout {
        public void setVideoView(SurfaceView view) {}
        public void setWindowSize(int width, int height) {}
        public void attachViews() {}
        public void detachViews() {}
    }

    private static final String TAG = "VLC";
    private static final long FAILED = Long.MIN_VALUE;

    private final LibVLC libVLC;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final Runnable endReached = new Runnable() {
        @Override public void run() {
            clock = length;
            playing = false;
            emit(Event.EndReached);
        }
    };
    private EventListener listener;
    private Media media;
    private int generation;
    private boolean opened;
    private boolean playing;
    private long length = -1;
    private long clock;
    private long clockStart;
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public Vout getVlcVout() {
        return vout;
    }

    public void setMedia(Media media) {
        halt();
        this.media = media;
        clock = 0;
        length = -1;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) {
            startClock();
            emit(Event.Playing);
            return;
        }
        final int gen = ++generation;
        final Media m = media;
        log("open " + m.uri + " hw=" + m.hwDecoder + " options=" + libVLC.options + " " + m.options);
        new Thread(new Runnable() {
            @Override public void run() {
                final long len = open(m.uri);
                main.post(new Runnable() {
                    @Override public void run() {
                        if (gen != generation) return;
                        if (len == FAILED) {
                            log("cannot open " + m.uri);
                            emit(Event.EncounteredError);
                            return;
                        }
                        opened = true;
                        length = len;
                        emit(Event.Buffering);
                        startClock();
                        emit(Event.Playing);
                    }
                });
            }
        }, "vlc-open").start();
    }

    public void pause() {
        if (!playing) return;
        clock = getTime();
        playing = false;
        main.removeCallbacks(endReached);
        emit(Event.Paused);
    }

    public void stop() {
        boolean had = media != null && (opened || playing);
        halt();
        if (had) emit(Event.Stopped);
    }

    /**
     * Frees nothing native here; LibVLC's release also frees the native player, which is unusable
     * afterwards.
     */
    public void release() {
        listener = null;
        halt();
        media = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getLength() {
        return length;
    }

    /**
     * Computed from SystemClock, so under Robolectric it moves only with the looper clock; LibVLC
     * reads the playing position from the native player.
     */
    public long getTime() {
        return playing ? clock + SystemClock.uptimeMillis() - clockStart : clock;
    }

    public void setTime(long time) {
        clock = Math.max(0, time);
        if (playing) startClock();
    }

    /**
     * Only logs and reports whether a media is set; LibVLC's MediaPlayer adds the file to the
     * playing media.
     */
    public boolean addSlave(int type, String uri, boolean select) {
        log("slave type=" + type + " " + uri + " select=" + select);
        return media != null;
    }

    public int getAudioTrack() { return audioTrack; }
    /**
     * Both setters keep any index and return true; LibVLC hands the id to the native player and
     * returns false when it is refused.
     */
    public boolean setAudioTrack(int index) { audioTrack = index; return true; }
    public int getSpuTrack() { return spuTrack; }
    public boolean setSpuTrack(int index) { spuTrack = index; return true; }

    private void halt() {
        generation++;
        opened = false;
        playing = false;
        clock = 0;
        main.removeCallbacks(endReached);
    }

    private void startClock() {
        clockStart = SystemClock.uptimeMillis();
        playing = true;
        main.removeCallbacks(endReached);
        if (length > 0) main.postDelayed(endReached, Math.max(0, length - clock));
    }

    private void emit(final int type) {
        main.post(new Runnable() {
            @Override public void run() {
                EventListener l = listener;
                if (l != null) l.onEvent(new Event(type));
            }
        });
    }

    private void log(String msg) {
        if (libVLC.verbose()) Log.d(TAG, msg);
    }

    /** Opens the media as the player would: the length in ms, -1 when unknown, or FAILED. */
    private static long open(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) return FAILED;
                String d = c.getHeaderField("X-Content-Duration");
                return d == null ? -1 : (long) (Double.parseDouble(d.trim()) * 1000);
            } catch (Exception e) {
                return FAILED;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        String path = "file".equals(scheme) ? uri.getPath() : uri.toString();
        return path != null && new File(path).isFile() ? -1 : FAILED;
    }
}
