/*
 * Shows movie posters and titles in a focusable grid and passes the clicked MovieItem to
 * onItemClick. Callers replace the whole list through updateMovies. DiffUtil matches items by a
 * key, the id or name plus poster URL when the id is empty, and treats them as unchanged when name
 * and poster URL are equal. Stable ids hashed from the same key let RecyclerView keep item views
 * across updates. Binding prefers a local poster file from PosterCache, asks PosterCache to
 * prefetch when there is none, and falls back to a default image.
 */
package com.solvolio.tvlauncher

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File

class MovieGridAdapter(
    private val onItemClick: (MovieItem) -> Unit
) : RecyclerView.Adapter<MovieGridAdapter.MovieViewHolder>() {

    /**
     * Swapped as a whole and never mutated in place, so updateMovies can still diff against the
     * previous list.
     */
    private var movies = listOf<MovieItem>()

    init {
        setHasStableIds(true)
    }

    /**
     * Must use the same key as stableKey so stable ids agree with DiffUtil identity. For example,
     * an item with empty id, name "A" and poster "u" uses key "Au".
     */
    override fun getItemId(position: Int): Long {
        val m = movies[position]
        // 稳定key：优先用影片 ID，其次用名称+海报地址
        return (if (m.id.isNotEmpty()) m.id else "${m.name}${m.posterUrl}").hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie, parent, false)

        val holder = MovieViewHolder(view)

        // 设置背景 drawable
        view.background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.context.resources.getDrawable(R.drawable.movie_item_bg, null)
        else
            @Suppress("DEPRECATION")
            view.context.resources.getDrawable(R.drawable.movie_item_bg)

        // 确保item可以获得焦点
        view.isFocusable = true
        view.isFocusableInTouchMode = true

        // Listeners are set once per holder, so the position comes from adapterPosition at event
        // time.
        view.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) onItemClick(movies[pos])
        }
        view.setOnFocusChangeListener { v, hasFocus ->
            // 缩放效果（背景selector会自动根据焦点状态切换）
            v.animate().scaleX(if (hasFocus) 1.05f else 1.0f).scaleY(if (hasFocus) 1.05f else 1.0f).setDuration(150).start()
        }
        return holder
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        holder.bind(movies[position])
    }

    override fun getItemCount() = movies.size

    /**
     * 用 DiffUtil 平滑更新列表，避免整体闪烁与图片重载
     */
    fun updateMovies(newMovies: List<MovieItem>) {
        val old = movies
        // Assigned before diffing, so any binding caused by the dispatched notifications reads the
        // new list.
        movies = newMovies
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newMovies.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return stableKey(old[oldItemPosition]) == stableKey(newMovies[newItemPosition])
            }
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldM = old[oldItemPosition]
                val newM = newMovies[newItemPosition]
                // Other fields such as year or genre are ignored here, so a change to only those
                // does not rebind the cell.
                return oldM.posterUrl == newM.posterUrl && oldM.name == newM.name
            }
        }).dispatchUpdatesTo(this)
    }

    private fun stableKey(m: MovieItem): String =
        if (m.id.isNotEmpty()) m.id else "${m.name}${m.posterUrl}"

    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: ImageView = itemView.findViewById(R.id.movie_poster)
        private val title: TextView = itemView.findViewById(R.id.movie_title)

        fun bind(movie: MovieItem) {
            title.text = movie.name
            // 优先用本地磁盘缓存，没有时后台预取
            val cached: File? = PosterCache.localFile(movie.id)
            // Glide receives the local File when one exists, otherwise the URL string.
            val source: Any = cached ?: movie.posterUrl
            // Prefetch runs only when there is no local file, but this bind still loads from the
            // URL.
            if (cached == null && movie.posterUrl.isNotEmpty()) {
                PosterCache.prefetch(movie.id, movie.posterUrl)
            }
            // With neither a URL nor a cached file, Glide is skipped and the default image is set
            // directly.
            if (movie.posterUrl.isNotEmpty() || cached != null) {
                // 正常加载海报
                Glide.with(itemView.context)
                    .load(source)
                    .format(DecodeFormat.PREFER_RGB_565)  // 减低内存
                    .override(300, 450)  // 缩小尺寸，加快加载
                    .timeout(8000)  // 超时 8 秒
                    .diskCacheStrategy(DiskCacheStrategy.ALL)  // 启用磁盘缓存
                    .placeholder(R.drawable.default_poster)
                    .error(R.drawable.default_poster)
                    .into(poster)
            } else {
                // 没有海报图片，显示默认图片
                poster.setImageResource(R.drawable.default_poster)
            }
        }
    }
}
