package com.solvolio.tvlauncher

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Poster cache: background downloads to app storage, reusing existing non-empty files on disk.
 * Downloads never block the main thread.
 */
object PosterCache {

    private const val MAX_FILES = 1_500
    private const val PRELOAD_LIMIT = 1_500
    private const val THREADS = 4

    private var posterDir: File? = null
    private val executor = Executors.newFixedThreadPool(THREADS)
    private val inflight = ConcurrentHashMap<String, Boolean>()
    private val fileCount = AtomicInteger(0)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        // Falls back to internal storage when external storage is unavailable.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "posters")
        if (!dir.exists()) dir.mkdirs()
        posterDir = dir
        // Seeds the eviction count from files already on disk.
        fileCount.set(dir.listFiles()?.size ?: 0)
    }

    /** Returns cached file if exists and non-empty (instant), else null. */
    fun localFile(id: String): File? {
        val dir = posterDir ?: return null
        if (id.isEmpty()) return null
        val f = File(dir, "$id.jpg")
        return if (f.exists() && f.length() > 0) f else null
    }

    /**
     * Queue background download. onCached gets the File: directly if it is already cached,
     * otherwise on the main thread after a successful download.
     */
    fun prefetch(id: String, url: String, onCached: ((File) -> Unit)? = null) {
        val dir = posterDir ?: return
        if (id.isEmpty() || url.isEmpty()) return
        val existing = localFile(id)
        if (existing != null) {
            // Runs synchronously on the caller's thread, not posted to the main thread.
            onCached?.invoke(existing)
            return
        }
        // Only one download per id runs at a time; a later call for the same id returns here
        // without running its onCached.
        if (inflight.putIfAbsent(id, true) != null) return
        executor.submit {
            try {
                val dest = File(dir, "$id.jpg")
                if (download(url, dest)) {
                    // Counted only after a successful download.
                    if (fileCount.incrementAndGet() > MAX_FILES) evictOldest()
                    if (onCached != null) mainHandler.post { onCached(dest) }
                }
            } catch (_: Exception) {
            } finally {
                // Cleared even on failure, so a later prefetch can retry this id.
                inflight.remove(id)
            }
        }
    }

    /** Preload up to PRELOAD_LIMIT (id, url) pairs. Downloads run off the main thread. */
    fun prefetchBatch(items: List<Pair<String, String>>) {
        items.take(PRELOAD_LIMIT).forEach { (id, path) ->
            prefetch(id, path)
        }
    }

    /** Fetch posters for all given (id, url) pairs. */
    fun prefetchItems(items: List<Pair<String, String>>) {
        items.forEach { (id, path) -> prefetch(id, path) }
    }

    private fun download(url: String, dest: File): Boolean {
        // Written under a .part name and renamed once complete, so localFile never sees a partial
        // file.
        val part = File(dest.path + ".part")
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 20_000
            conn.doInput = true
            conn.instanceFollowRedirects = true
            conn.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    input.copyTo(output, bufferSize = 8 * 1024)
                }
            }
            // A zero-byte response counts as a failure.
            part.length() > 0 && part.renameTo(dest)
        } catch (_: Exception) {
            // A partial download is removed.
            part.delete()
            false
        }
    }

    private fun evictOldest() {
        val dir = posterDir ?: return
        val files = dir.listFiles() ?: return
        // Oldest files by modification time go first, until the count is back at MAX_FILES; with
        // 1,501 files, one is deleted.
        val oldestFirst = files.sortedBy { it.lastModified() }
        for (i in oldestFirst.indices) {
            if (fileCount.get() <= MAX_FILES) break
            if (oldestFirst[i].delete()) fileCount.decrementAndGet()
        }
    }
}
