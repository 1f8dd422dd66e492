/*
 * Drives MovieGridActivity under Robolectric against loopback servers. These are either
 * startStandIn's TuboServer with its data folder, or TestHttp with fixed per-path answers and a
 * request log for counting loads. Each test builds a fresh activity with grid() and moves the
 * paused main looper with idleFor and waitFor, since network replies reach the views only when the
 * looper runs. MovieGridAdapter and PosterCache are also driven directly, without an activity.
 */
package com.solvolio.tvlauncher

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MovieGridActivityTest {
    private val http = TestHttp()

    @After fun close() = http.close()

    private fun grid() = Robolectric.buildActivity(MovieGridActivity::class.java).setup().get()
    private fun MovieGridActivity.list(id: Int) = findViewById<RecyclerView>(id)
    /**
     * Idles 100 ms first so a pending adapter update is laid out; childCount counts attached rows
     * only, so a row scrolled off screen would be missing from the list.
     */
    private fun RecyclerView.rows(): List<View> { idleFor(100); return (0 until childCount).map { getChildAt(it) } }

    /**
     * The first genre's two movies show at start; clicking one must start PlaybackActivity with
     * URLs under the server's /files/ path, and the second genre must leave a single movie.
     */
    @Test fun showsTheServedMoviesAndAClickPlaysOneWithItsSubtitle() {
        val (_, server) = startStandIn()
        val g = grid()
        waitFor("movies") { g.list(R.id.movie_grid).adapter?.itemCount == 2 }
        val genres = g.list(R.id.genre_list).rows().map { it as TextView }
        assertEquals(listOf("科幻", "剧情", "喜剧"), genres.map { it.text.toString() })
        assertEquals(0xFFFFD700.toInt(), genres[0].currentTextColor)
        val movies = g.list(R.id.movie_grid).rows()
        assertEquals(listOf("流浪星球", "星际归途"), movies.map { it.findViewById<TextView>(R.id.movie_title).text.toString() })
        assertNotNull(movies[0].findViewById<ImageView>(R.id.movie_poster).drawable)
        // localFile gives null until a poster is completely written, as the PosterCache test
        // checks, so this waits for both whole files.
        waitFor("posters cached") { PosterCache.localFile("m1") != null && PosterCache.localFile("m3") != null }
        assertEquals(View.GONE, g.findViewById<View>(R.id.loading_indicator).visibility)

        movies[0].performClick()
        val play = shadowOf(g).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, play.component?.className)
        val files = "http://127.0.0.1:${server.address.port}/files/"
        assertEquals(files + "videos/m1.mp4", play.getStringExtra("video_url"))
        assertEquals(files + "subtitles/m1.srt", play.getStringExtra("subtitle_url"))

        genres[1].requestFocus(); idleFor(20); genres[1].performClick()
        waitFor("other genre") { g.list(R.id.movie_grid).adapter?.itemCount == 1 }
        assertEquals("长江往事", g.list(R.id.movie_grid).rows()[0].findViewById<TextView>(R.id.movie_title).text.toString())
        server.stop(0)
    }

    /**
     * row() idles 20 ms per call, so B gets focus at 20 ms and C at 40 ms; at 180 ms only A's
     * start-up load exists, and 30 ms later C has loaded once and B never.
     */
    @Test fun aClickLoadsAtOnceAndFocusLoadsTheLastFocusedGenreAfter160ms() {
        pointServerAt(http.base + "/api")
        http.on("/api/genres", "[\"A\",\"B\",\"C\"]")
        http.on("/api/movies", "[{\"id\":\"1\",\"name\":\"x\"}]")
        // the focus zoom ends at once, so no animation frames move the clock between two focus moves
        android.animation.ValueAnimator.setDurationScale(0f)
        val g = grid()
        waitFor("first genre") { http.count("GET /api/movies?genre=A") == 1 }
        fun row(i: Int): View { idleFor(20); return g.list(R.id.genre_list).findViewHolderForAdapterPosition(i)!!.itemView }
        fun loads() = listOf("A", "B", "C").map { http.count("GET /api/movies?genre=$it") }

        row(1).requestFocus(); row(2).requestFocus()
        idleFor(140)
        assertEquals(listOf(1, 0, 0), loads())
        idleFor(30)
        waitFor("focus") { loads() == listOf(1, 0, 1) }

        // A click on the focused B loads it at once; a later focus event on B must not load it
        // again.
        row(1).requestFocus(); row(1).performClick()
        waitFor("click") { loads() == listOf(1, 1, 1) }
        row(1).let { it.onFocusChangeListener.onFocusChange(it, true) }
        // Looper time and real time both pass here, so neither a delayed post nor a background
        // request could still raise B's count.
        idleFor(200)
        Thread.sleep(200)
        assertEquals(listOf(1, 1, 1), loads())
    }

    @Test fun showsTheErrorWhenTheServerIsDown() {
        http.close()
        pointServerAt(http.base + "/api")
        val g = grid()
        waitFor("error") { g.findViewById<View>(R.id.error_text).visibility == View.VISIBLE }
        assertEquals("无法连接服务器，请检查网络", g.findViewById<TextView>(R.id.error_text).text.toString())
    }

    /**
     * Stable ids hash the id, or name plus poster when the id is empty, so the id-less b with p2
     * keys as "bp2". A year change alone raises no event and a new name under id 1 is a change. A
     * new poster on the id-less item changes its key, so that item is removed and reinserted.
     */
    @Test fun adapterKeysByIdElseNamePlusPosterAndRebindsOnlyNameOrPosterChanges() {
        val adapter = MovieGridAdapter {}
        val events = ArrayList<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { events.add("changed $start") }
            override fun onItemRangeInserted(start: Int, count: Int) { events.add("inserted $start") }
            override fun onItemRangeRemoved(start: Int, count: Int) { events.add("removed $start") }
        })
        adapter.updateMovies(listOf(MovieItem("1", "a", "p1"), MovieItem("", "b", "p2")))
        assertEquals("1".hashCode().toLong(), adapter.getItemId(0))
        assertEquals("bp2".hashCode().toLong(), adapter.getItemId(1))
        events.clear()
        adapter.updateMovies(listOf(MovieItem("1", "a", "p1", year = "2020"), MovieItem("", "b", "p2"), MovieItem("3", "c")))
        assertEquals(listOf("inserted 2"), events)
        events.clear()
        adapter.updateMovies(listOf(MovieItem("1", "a2", "p1"), MovieItem("", "b", "p3"), MovieItem("3", "c")))
        assertEquals(listOf("removed 1", "inserted 1", "changed 0").sorted(), events.sorted())
    }

    /**
     * Posters are named id.jpg in a posters folder under the external files dir, else the internal
     * one. A cached poster, a download, one still under way, failed answers and the 1500-file
     * limit are checked in turn.
     */
    @Test fun posterCacheUsesFilesDownloadsDropsFailuresAndEvictsPast1500() {
        PosterCache.init(app)
        val dir = File(app.getExternalFilesDir(null) ?: app.filesDir, "posters")
        val cached = File(dir, "c1.jpg").apply { writeText("img") }
        var got: File? = null
        // The cached c1.jpg is handed back before prefetch returns, since got is checked with no
        // wait and TestHttp saw no GET at all.
        PosterCache.prefetch("c1", http.base + "/c1.jpg") { got = it }
        assertEquals(cached, got)
        assertEquals(0, http.count("GET"))

        http.on("/d1.jpg", "jpeg")
        PosterCache.prefetch("d1", http.base + "/d1.jpg") { got = it }
        waitFor("download") { got?.name == "d1.jpg" }
        assertEquals("jpeg", PosterCache.localFile("d1")!!.readText())

        // a poster still being written is not cached yet
        val gate = CountDownLatch(1)
        // A one-connection socket server: it announces 8 body bytes, sends the 4 of "half", then
        // waits on gate before "done", so the poster stays part-written until the test releases
        // it.
        val slow = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread { slow.accept().use { s ->
            val req = s.getInputStream().bufferedReader()
            while (req.readLine().isNotEmpty()) {}
            s.getOutputStream().apply { write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nhalf".toByteArray()); flush(); gate.await(); write("done".toByteArray()) }
        } }
        PosterCache.prefetch("s1", "http://127.0.0.1:${slow.localPort}/s1.jpg") { got = it }
        waitFor("first half") { dir.listFiles()!!.any { it.name.startsWith("s1") && it.length() > 0 } }
        assertNull(PosterCache.localFile("s1"))
        gate.countDown()
        waitFor("whole poster") { got?.name == "s1.jpg" }
        assertEquals("halfdone", got!!.readText())

        // A 200 with an empty body fails like the 404 for missing.jpg, so after both were fetched
        // neither id has a file.
        http.on("/e1.jpg", TestHttp.Answer(200, ByteArray(0)))
        PosterCache.prefetchBatch(listOf("f1" to http.base + "/missing.jpg", "e1" to http.base + "/e1.jpg"))
        waitFor("tries") { http.count("GET /missing.jpg") == 1 && http.count("GET /e1.jpg") == 1 }
        Thread.sleep(200)
        assertNull(PosterCache.localFile("f1") ?: PosterCache.localFile("e1"))

        dir.listFiles()!!.forEach { it.delete() }
        // old.jpg with the oldest modification time plus p1 to p1499 make exactly 1500 files
        // before init runs again. Caching new.jpg makes 1501, and only old.jpg, the least recently
        // modified, is removed.
        val oldest = File(dir, "old.jpg").apply { writeText("x"); setLastModified(1_000) }
        (1 until 1500).forEach { File(dir, "p$it.jpg").apply { writeText("x"); setLastModified(100_000L + it) } }
        PosterCache.init(app)
        PosterCache.prefetch("new", http.base + "/d1.jpg")
        waitFor("evicted") { !oldest.exists() }
        assertEquals(1500, dir.listFiles()!!.size)
        assertTrue(File(dir, "new.jpg").exists())
    }
}
