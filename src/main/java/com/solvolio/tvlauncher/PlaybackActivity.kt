/*
 * Plays one video URL from the launching intent with LibVLC on a SurfaceView, with an optional
 * external subtitle and TV remote controls. onCreate adds identity query parameters to the URL and
 * chooses hardware or software decoding from a stored preference or from device build checks. It
 * then creates the player, but playback only starts when the surface is created. Player events
 * drive the loading spinner, the 500 ms progress loop and a single software-decoding retry after
 * an error. Pending main-thread tasks, the lock watcher and the native player are torn down in
 * onPause and onDestroy.
 */
package com.solvolio.tvlauncher

import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.solvolio.tvlauncher.net.ConfigCache
import com.solvolio.tvlauncher.util.MacUtil

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

/**
 * Receives surface lifecycle callbacks from the SurfaceView and playback events from the
 * MediaPlayer it creates.
 */
class PlaybackActivity : AppCompatActivity(), SurfaceHolder.Callback, MediaPlayer.EventListener {

    private var videoSurface: SurfaceView? = null
    private var loadingIndicator: ProgressBar? = null
    private var errorText: TextView? = null
    private var controlOverlay: View? = null
    private var btnPlayPause: ImageButton? = null
    private var seekBar: SeekBar? = null
    private var tvPosition: TextView? = null
    private var tvDuration: TextView? = null

    private var libVLC: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    private var videoUrl: String = ""
    private var subtitleUrl: String = ""
    private var softwareDecode = false

    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideControls() }
    /**
     * While the seek bar is being dragged, updateProgress leaves the bar alone and the seek
     * happens on release.
     */
    private var isSeeking = false
    /**
     * Set by the Playing event and cleared by errors and stops; the spinner on Buffering is shown
     * only while it is false.
     */
    private var hasStartedPlaying = false
    /**
     * Limits the automatic software-decoding retry in onEvent to once per activity.
     */
    private var retriedSoftware = false
    /**
     * Arms the two-press back exit; a delayed task clears it after 2000 ms.
     */
    private var backPressedOnce = false
    /**
     * Holds the value returned by LockWatcher.start from onResume until onPause or onDestroy
     * passes it to LockWatcher.stop.
     */
    private var lockHandler: Handler? = null

    /**
     * Null build fields become empty strings, and the fields are joined with spaces and
     * lowercased. A match on any listed substring makes onCreate choose software decoding, but
     * only when the decode_mode preference is neither 1 nor 2.
     */
    private fun isOldGpuByBuild(): Boolean {
        val key = "${Build.HARDWARE ?: ""} ${Build.BOARD ?: ""} ${Build.DEVICE ?: ""} ${Build.MODEL ?: ""} ${Build.MANUFACTURER ?: ""}".lowercase()
        return key.contains("p230") ||
                key.contains("amlogic") ||
                key.contains("rk30") ||
                key.contains("rk31") ||
                key.contains("rk32") ||
                key.contains("allwinner") ||
                key.contains("mali-4") ||
                key.contains("mali-3")
    }

    private fun appendIdentityParams(url: String): String {
        return try {
            val mac = MacUtil.getMac(this)
            val room = ConfigCache.getRoomName(this) ?: ""
            val sb = StringBuilder(url)
            sb.append(if (url.contains("?")) "&" else "?")
            sb.append("mac=").append(URLEncoder.encode(mac, "UTF-8"))
            if (room.isNotEmpty()) sb.append("&room=").append(URLEncoder.encode(room, "UTF-8"))
            sb.toString()
        } catch (e: Exception) {
            url
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for the whole playback session.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        setContentView(R.layout.activity_playback)

        videoUrl = intent.getStringExtra("video_url") ?: ""
        // A missing or empty extra ends the activity before any views or player are set up, and
        // the return skips the rest of onCreate.
        if (videoUrl.isEmpty()) {
            Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Only the video URL gets the identity parameters; the subtitle URL is used as given.
        videoUrl = appendIdentityParams(videoUrl)
        subtitleUrl = intent.getStringExtra("subtitle_url") ?: ""

        val prefs = getSharedPreferences("tubo_launcher", MODE_PRIVATE)
        val mode = prefs.getInt("decode_mode", 0)
        // decode_mode 1 forces hardware and 2 forces software. Any other value, including the
        // default 0, falls back to software on pre-Lollipop devices or on builds matched by
        // isOldGpuByBuild, and to hardware otherwise.
        softwareDecode = when {
            mode == 1 -> false
            mode == 2 -> true
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> true
            isOldGpuByBuild() -> true
            else -> false
        }

        // Views must exist before the player is built because initViews registers this activity as
        // the surface callback that starts playback.
        initViews()
        initPlayer()
    }

    private fun initViews() {
        videoSurface = findViewById(R.id.video_surface)
        loadingIndicator = findViewById(R.id.loading_indicator)
        errorText = findViewById(R.id.error_text)
        controlOverlay = findViewById(R.id.control_overlay)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        seekBar = findViewById(R.id.seek_bar)
        tvPosition = findViewById(R.id.tv_position)
        tvDuration = findViewById(R.id.tv_duration)

        videoSurface?.holder?.addCallback(this)
        // The 32-bit RGBX surface format goes with the RV32 display chroma option passed to LibVLC
        // in initPlayer.
        videoSurface?.holder?.setFormat(PixelFormat.RGBX_8888)

        btnPlayPause?.setOnClickListener { togglePlayPause() }
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(sb: SeekBar?) { isSeeking = true }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                isSeeking = false
                mediaPlayer?.let { mp ->
                    val length = mp.length
                    // The bar runs from 0 to 1000 per mille, so with a length of 120000 ms,
                    // progress 250 seeks to 30000 ms. Nothing happens while the length is still
                    // unknown (0 or less).
                    if (length > 0) mp.setTime(length * (sb?.progress ?: 0) / 1000)
                }
            }
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {}
        })
    }

    private fun initPlayer() {
        // retryWithSoftwareDecode calls this again after setting softwareDecode, so only then does
        // the rebuilt instance get the --avcodec-hw=none option.
        val options = ArrayList<String>().apply {
            add("-vvv")
            add("--no-stats")
            add("--no-video-title-show")
            add("--network-caching=500")
            add("--file-caching=500")
            add("--android-display-chroma=RV32")
            if (softwareDecode) add("--avcodec-hw=none")
        }
        try {
            // If construction throws, the player fields stay null, so later calls through ?. do
            // nothing and only the error text is shown.
            libVLC = LibVLC(this, options)
            mediaPlayer = MediaPlayer(libVLC).apply { setEventListener(this@PlaybackActivity) }
        } catch (e: Exception) { showError("播放器初始化失败: ${e.message}") }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        attachSurface()
        // Each time the surface is created, a fresh Media is built and played from the stored URL.
        if (videoUrl.isNotEmpty()) playMedia(videoUrl)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        // Keeps the VLC video output size matched to the current surface dimensions.
        mediaPlayer?.vlcVout?.setWindowSize(w, h)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaching here pairs with attachSurface in surfaceCreated when the surface comes back.
        mediaPlayer?.vlcVout?.detachViews()
    }

    private fun attachSurface() {
        mediaPlayer?.vlcVout?.let { vout ->
            vout.setVideoView(videoSurface)
            vout.attachViews()
        }
    }

    private fun playMedia(url: String) {
        try {
            // Hardware decoding on the media follows the same softwareDecode flag as the LibVLC
            // options.
            val media = Media(libVLC, Uri.parse(url))
            media.setHWDecoderEnabled(!softwareDecode, false)
            media.addOption(":network-caching=600")
            media.addOption(":smb-user=")
            media.addOption(":smb-pwd=")
            // Subtitle handling starts before play(). A cached file is attached at once; otherwise
            // the download attaches it later.
            if (subtitleUrl.isNotEmpty()) loadExternalSubtitle(media)
            mediaPlayer?.media = media
            mediaPlayer?.play()
        } catch (e: Exception) { showError("播放失败: ${e.message}") }
    }

    // 外挂字幕：先下载到缓存目录，再用 addSlave 挂载
    private fun loadExternalSubtitle(media: Media) {
        try {
            val url = subtitleUrl
            // The file name is derived from the URL's hashCode with "-" replaced by "m", so a hash
            // of -12345 gives "sub_m12345.srt" and the same URL always maps to the same cache
            // file.
            val name = "sub_${url.hashCode().toString().replace("-", "m")}.srt"
            val cacheFile = File(cacheDir, name)
            val part = File(cacheDir, "$name.part")
            // A non-empty cached file skips the network entirely.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                attachSubtitleFile(cacheFile)
                return
            }
            // The download runs on a plain background thread with 8 s connect and read timeouts.
            // Attaching the file and showing a toast are posted back to the main thread.
            Thread {
                try {
                    val conn = URL(url).openConnection()
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    // Written under a .part name and renamed once complete, so a partial file is never
                    // reused as cached.
                    conn.getInputStream().use { input -> FileOutputStream(part).use { out -> input.copyTo(out) } }
                    part.renameTo(cacheFile)
                    if (cacheFile.length() > 0) uiHandler.post { attachSubtitleFile(cacheFile) }
                } catch (e: Exception) {
                    // On any failure the partial file is removed so a later attempt starts clean.
                    part.delete()
                    uiHandler.post { Toast.makeText(this, "字幕加载失败（可将 .srt 放到电影同目录）", Toast.LENGTH_SHORT).show() }
                }
            }.start()
        } catch (_: Exception) {}
    }

    // 字幕就绪后通过 mediaPlayer.addSlave 正确挂载
    private fun attachSubtitleFile(cacheFile: File) {
        try {
            // Adds the downloaded file to the current player as a subtitle slave, without
            // rebuilding the media.
            mediaPlayer?.addSlave(IMedia.Slave.Type.Subtitle, cacheFile.absolutePath, true)
        } catch (e: Exception) {
            // addSlave 失败降级：重建 Media 作为本地字幕挂载
            try {
                // The fallback replaces the media with one built from videoUrl plus a sub-file
                // option and starts it again. Unlike playMedia, it sets no decoder or caching
                // options.
                val fresh = Media(libVLC, Uri.parse(videoUrl))
                fresh.addOption(":sub-file=${cacheFile.absolutePath}")
                mediaPlayer?.media = fresh
                mediaPlayer?.play()
            } catch (_: Exception) {}
        }
    }

    private fun retryWithSoftwareDecode() {
        // 已切换硬解失败 → 强制软解重试一次
        softwareDecode = true
        val oldPlayer = mediaPlayer
        val oldVlc = libVLC
        // The fields are cleared right away, so code that runs during the 400 ms delay finds no
        // player and skips it.
        mediaPlayer = null
        libVLC = null
        // The listener is removed first so the old player's stop does not feed events back into
        // onEvent. The player is then stopped, detached from the surface and released before its
        // LibVLC instance.
        uiHandler.postDelayed({
            try {
                // 旧 native 资源统一释放（同步执行）
                if (oldPlayer != null) {
                    try {
                        oldPlayer.setEventListener(null)
                        oldPlayer.stop()
                        oldPlayer.vlcVout.detachViews()
                        oldPlayer.release()
                    } catch (_: Exception) {}
                }
                if (oldVlc != null) {
                    try { oldVlc.release() } catch (_: Exception) {}
                }

                // The order matters: attachSurface and playMedia read the fields that initPlayer
                // fills in.
                initPlayer()
                attachSurface()
                if (videoUrl.isNotEmpty()) playMedia(videoUrl)
            } catch (e: Exception) { showError("播放失败: ${e.message}") }
        }, 400)
    }

    private fun togglePlayPause() {
        val mp = mediaPlayer ?: return
        // The button icon shows the action now available, so a paused player shows the play icon.
        if (mp.isPlaying) { mp.pause(); btnPlayPause?.setImageResource(android.R.drawable.ic_media_play) }
        else { mp.play(); btnPlayPause?.setImageResource(android.R.drawable.ic_media_pause) }
    }

    private fun showControls() {
        controlOverlay?.visibility = View.VISIBLE
        // Removing before posting restarts the 5 s hide timer, so each key press keeps the overlay
        // up longer.
        uiHandler.removeCallbacks(hideControlsRunnable)
        uiHandler.postDelayed(hideControlsRunnable, 5000)
    }

    private fun hideControls() { controlOverlay?.visibility = View.GONE }

    private fun showError(msg: String) {
        loadingIndicator?.visibility = View.GONE
        errorText?.visibility = View.VISIBLE
        errorText?.text = msg
    }

    private val progressRunnable = object : Runnable {
        // Reposts itself every 500 ms until removed. It is started by the Playing event and by
        // onResume and stopped by errors, stops, the end of media and onPause.
        override fun run() { updateProgress(); uiHandler.postDelayed(this, 500) }
    }

    private fun updateProgress() {
        val mp = mediaPlayer ?: return
        // Skipping while dragging keeps the bar from snapping back under the user's touch.
        if (isSeeking) return
        val length = mp.length
        val position = mp.time
        if (length > 0) {
            seekBar?.max = 1000
            // The bar is scaled to per mille, so position 45000 of length 180000 gives progress
            // 250.
            seekBar?.progress = (position.toFloat() / length * 1000).toInt()
        }
        tvPosition?.text = formatTime(position)
        tvDuration?.text = formatTime(length)
    }

    private fun formatTime(millis: Long): String {
        // Zero and negative (unknown) times show "00:00". Minutes do not roll over into hours, so
        // 3725000 ms shows "62:05".
        if (millis <= 0) return "00:00"
        val totalSeconds = millis / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    override fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Playing -> {
                hasStartedPlaying = true
                loadingIndicator?.visibility = View.GONE
                errorText?.visibility = View.GONE
                uiHandler.post(progressRunnable)
            }
            MediaPlayer.Event.Buffering -> {
                // The spinner appears only before the first Playing event, so later rebuffering
                // during playback does not show it.
                if (!hasStartedPlaying) loadingIndicator?.visibility = View.VISIBLE
            }
            MediaPlayer.Event.EncounteredError -> {
                hasStartedPlaying = false
                uiHandler.removeCallbacks(progressRunnable)
                // 若硬解失败, 自动软解重试一次
                if (!softwareDecode && !retriedSoftware) {
                    retriedSoftware = true
                    uiHandler.post { retryWithSoftwareDecode() }
                } else {
                    uiHandler.post { showError("播放出错，请检查网络或文件") }
                }
            }
            MediaPlayer.Event.Stopped -> {
                hasStartedPlaying = false
                uiHandler.removeCallbacks(progressRunnable)
            }
            MediaPlayer.Event.EndReached -> {
                // Stops the progress loop before the activity closes itself at the end of the
                // media.
                uiHandler.removeCallbacks(progressRunnable)
                // 播放结束自动返回上界面
                finish()
            }
        }
    }

    private fun showTrackMenu() {
        val mp = mediaPlayer ?: return
        val audioTrack = mp.audioTrack
        val spuTrack = mp.spuTrack

        val items = ArrayList<CharSequence>()
        val actions = ArrayList<() -> Unit>()

        // 字幕切换：在关闭、#0、#1 之间循环
        val subLabel = if (spuTrack < 0) "字幕：当前 关闭（点击开启）" else "字幕：当前 #$spuTrack（点击切换）"
        // Cycles the subtitle track: -1 goes to 0, 0 to 1, and 1 back to -1. The number is passed
        // straight to setSpuTrack.
        items.add(subLabel); actions.add { val next = spuTrack + 1; val target = if (next > 1) -1 else next
            try { mp.setSpuTrack(target) } catch (_: Exception) {}
            Toast.makeText(this, if (target < 0) "字幕已关闭" else "字幕已开启 #$target", Toast.LENGTH_SHORT).show()
        }

        // 音轨切换
        items.add("音轨：当前 #$audioTrack"); actions.add {
            // Reads the audio track again at click time and adds one without wrapping, so track 2
            // goes to 3.
            val next = mp.audioTrack + 1
            mp.setAudioTrack(next)
            Toast.makeText(this, "切换到音轨 #$next", Toast.LENGTH_SHORT).show()
        }

        // items and actions are filled in the same order, so the tapped index picks the matching
        // action.
        AlertDialog.Builder(this)
            .setTitle("播放设置")
            .setItems(items.toTypedArray()) { dialog, which -> actions[which]() ; dialog.dismiss() }
            .setPositiveButton("关闭", null)
            .show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Play/pause, D-pad center and Enter all toggle playback and consume the key.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { togglePlayPause(); return true }
            // Left jumps back 15 s, never below 0. Right jumps forward 30 s, capped at length when it is known.
            KeyEvent.KEYCODE_DPAD_LEFT -> { mediaPlayer?.let { it.setTime((it.time - 15000).coerceAtLeast(0)) }; showControls(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { mediaPlayer?.let { it.setTime(if (it.length > 0) (it.time + 30000).coerceAtMost(it.length) else it.time + 30000) }; showControls(); return true }
            // Up and down only reveal the overlay and restart its hide timer.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { showControls(); return true }
            KeyEvent.KEYCODE_MENU -> { showTrackMenu(); return true }
            // The first press arms a 2 s window and a second press inside it finishes. The key is
            // always consumed, so the default back handling never runs.
            KeyEvent.KEYCODE_BACK -> {
                // 二次确认: 第一次按提示, 第二次才退出
                if (backPressedOnce) {
                    finish()
                } else {
                    backPressedOnce = true
                    Toast.makeText(this, "再按一次返回退出播放", Toast.LENGTH_SHORT).show()
                    uiHandler.postDelayed({ backPressedOnce = false }, 2000)
                }
                return true
            }
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the progress loop only if playback continued while the activity was in the
        // background.
        if (mediaPlayer?.isPlaying == true) uiHandler.post(progressRunnable)
        // 锁屏侦测：触发时立即退出播放
        lockHandler = LockWatcher.start(this) { if (!isFinishing) finish() }
    }

    override fun onPause() {
        super.onPause()
        // Both the progress loop and the lock watcher are stopped here and started again in
        // onResume.
        uiHandler.removeCallbacks(progressRunnable)
        lockHandler?.let { LockWatcher.stop(it) }
        lockHandler = null
    }

    override fun onDestroy() {
        // Clears every pending post on this handler, including a scheduled software retry and the
        // control-hide timer, so none of them run after teardown.
        uiHandler.removeCallbacksAndMessages(null)
        lockHandler?.let { LockWatcher.stop(it) }
        lockHandler = null
        // 记录退出时间
        try {
            // Records the exit time in the same preferences file that holds decode_mode.
            getSharedPreferences("tubo_launcher", MODE_PRIVATE).edit()
                .putLong("last_playback_exit", System.currentTimeMillis()).apply()
        } catch (_: Exception) {}
        // 安全顺序释放：event listener → stop → detach → release
        val mp = mediaPlayer
        // The field is cleared before release so later code in this activity sees no player.
        mediaPlayer = null
        try {
            if (mp != null) {
                mp.setEventListener(null)
                mp.stop()
                mp.vlcVout.detachViews()
                mp.release()
            }
        } catch (_: Exception) {}
        // The LibVLC instance is released only after the player built from it.
        try { libVLC?.release() } catch (_: Exception) {}
        libVLC = null
        super.onDestroy()
    }
}
