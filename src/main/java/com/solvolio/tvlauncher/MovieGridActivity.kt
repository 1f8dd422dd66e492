/*
 * Shows a genre list beside a five-column poster grid. Both are filled from the server on
 * background threads, and their results are applied on the UI thread. loadGenres fetches the
 * genres once, builds the list and loads the first genre. Each genre click calls loadMovies, which
 * parses the movie list into MovieItems, hands them to the shared adapter and prefetches the
 * posters. loadSeq lets only the newest movie request change the screen, and a poster click starts
 * PlaybackActivity with the movie's video and optional subtitle.
 */
package com.solvolio.tvlauncher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvolio.tvlauncher.net.ApiClient
import com.solvolio.tvlauncher.net.ConfigCache

import java.net.URLEncoder

import org.json.JSONArray

/**
 * 影视网格：左侧分类列表，右侧所选分类的海报网格，点击影片进入播放。
 */
class MovieGridActivity : AppCompatActivity() {

    private var genreList: RecyclerView? = null
    private var movieGrid: RecyclerView? = null
    private var loadingIndicator: ProgressBar? = null
    private var errorText: TextView? = null

    /**
     * One adapter for the whole activity; each load replaces its items instead of building a new
     * adapter.
     */
    private val movieAdapter = MovieGridAdapter { playMovie(it) }
    private var server = ""
    // 只采用最后一次请求的结果，先发后到的旧分类结果丢弃
    private var loadSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_grid)
        genreList = findViewById(R.id.genre_list)
        movieGrid = findViewById(R.id.movie_grid)
        loadingIndicator = findViewById(R.id.loading_indicator)
        errorText = findViewById(R.id.error_text)

        genreList?.layoutManager = LinearLayoutManager(this)
        movieGrid?.layoutManager = GridLayoutManager(this, 5)
        movieGrid?.adapter = movieAdapter
        // Initialised before any load, so prefetchBatch in loadMovies finds a ready cache.
        PosterCache.init(this)
        server = ConfigCache.resolveServer(this)
        loadGenres()
    }

    private fun loadGenres() {
        showLoading()
        Thread {
            // The reply must be a JSON array of strings, and empty entries are dropped, so
            // ["A","","B"] gives [A, B]; a reply that is not an array becomes null and shows the
            // error text.
            val genres = ApiClient.get("$server/genres")?.let { resp ->
                try {
                    val a = JSONArray(resp)
                    (0 until a.length()).map { a.optString(it, "") }.filter { it.isNotEmpty() }
                } catch (_: Exception) { null }
            }
            runOnUiThread {
                if (genres == null) { showError(); return@runOnUiThread }
                genreList?.adapter = GenreAdapter(genres) { genre, _ -> loadMovies(genre) }
                // 首个分类默认选中，直接加载
                if (genres.isNotEmpty()) loadMovies(genres[0]) else loadingIndicator?.visibility = View.GONE
            }
        }.start()
    }

    private fun loadMovies(genre: String) {
        // Example: clicking A then B gives seq 1 and 2; if A's reply arrives last, 1 differs from
        // loadSeq and it is dropped, leaving B's movies and B's loading state.
        val seq = ++loadSeq
        showLoading()
        Thread {
            // The genre is URL-encoded so names with spaces or non-ASCII characters reach the
            // server intact.
            val movies = ApiClient.get("$server/movies?genre=${URLEncoder.encode(genre, "UTF-8")}")?.let { parseMovies(it) }
            runOnUiThread {
                if (seq != loadSeq) return@runOnUiThread
                if (movies == null) { showError(); return@runOnUiThread }
                loadingIndicator?.visibility = View.GONE
                movieAdapter.updateMovies(movies)
                // Posters are prefetched only for the list just shown, keyed by movie id.
                PosterCache.prefetchBatch(movies.map { it.id to it.posterUrl })
            }
        }.start()
    }

    /**
     * A single element that is not a JSON object makes getJSONObject throw, so the whole list
     * becomes null and the error text shows; missing fields become empty strings.
     */
    private fun parseMovies(resp: String): List<MovieItem>? = try {
        val a = JSONArray(resp)
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            MovieItem(
                id = o.optString("id", ""),
                name = o.optString("name", ""),
                posterUrl = o.optString("poster", ""),
                category = o.optString("category", ""),
                year = o.optString("year", ""),
                videoPath = o.optString("video", ""),
                pinyin = o.optString("pinyin", ""),
                genre = o.optString("genre", ""),
                subtitle = o.optString("subtitle", "")
            )
        }
    } catch (_: Exception) { null }

    private fun showLoading() {
        loadingIndicator?.visibility = View.VISIBLE
        errorText?.visibility = View.GONE
    }

    private fun showError() {
        loadingIndicator?.visibility = View.GONE
        errorText?.visibility = View.VISIBLE
        errorText?.text = "无法连接服务器，请检查网络"
    }

    private fun playMovie(movie: MovieItem) {
        val intent = Intent(this, PlaybackActivity::class.java).putExtra("video_url", movie.videoPath)
        // subtitle_url is added only when a subtitle exists, so PlaybackActivity sees no extra
        // rather than an empty string.
        if (movie.subtitle.isNotEmpty()) intent.putExtra("subtitle_url", movie.subtitle)
        startActivity(intent)
    }
}
