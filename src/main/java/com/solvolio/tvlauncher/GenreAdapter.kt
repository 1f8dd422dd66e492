/*
 * Shows a fixed list of genre names and keeps one highlighted position, marked by the selected
 * state and a different text colour. A click moves the highlight and calls onItemClick at once. A
 * focus change moves the highlight and schedules the same callback 160 ms later on a main-looper
 * handler. Each new schedule, click or setSelectedPosition call cancels the pending one, so only
 * the item where focus settles gets loaded. setSelectedPosition moves the highlight without firing
 * the callback.
 */
package com.solvolio.tvlauncher

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GenreAdapter(
    private val genres: List<String>,
    private val onItemClick: (String, Int) -> Unit
) : RecyclerView.Adapter<GenreAdapter.GenreViewHolder>() {

    /**
     * Index into genres of the highlighted item. It starts at 0, so the first genre shows as
     * selected before any input, and setSelectedPosition does not range-check it.
     */
    private var selectedPosition = 0
    private val handler = Handler(Looper.getMainLooper())

    /** 焦点切换延迟加载，避免快速划过时反复触发搜索 */
    private val SWITCH_DELAY_MS = 160L
    /**
     * Holds at most one delayed load, so the next click, focus change or setSelectedPosition call
     * can remove it from the handler.
     */
    private var pendingRunnable: Runnable? = null

    // 稳定 id：notifyDataSetChanged 时保留已绑定的项，焦点不会被重置到第一项
    init { setHasStableIds(true) }

    /**
     * Using the position as the id works because this adapter never changes or reorders the genres
     * list.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_genre, parent, false)
        return GenreViewHolder(view)
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        val genre = genres[position]
        holder.textView.text = genre
        holder.itemView.isSelected = position == selectedPosition

        // 选中项用不同文字颜色标识
        if (position == selectedPosition) {
            holder.textView.setTextColor(0xFFFFD700.toInt()) // 金色表示已选中
        } else {
            holder.textView.setTextColor(0xFFFFFFFF.toInt())
        }

        // 点击立即加载
        holder.itemView.setOnClickListener {
            // Read at click time rather than captured at bind, because notifyDataSetChanged can
            // rebind this holder to another position.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            selectedPosition = pos
            notifyDataSetChanged()
            // Without this, a load scheduled by an earlier focus change could fire after this
            // immediate load and override the click.
            pendingRunnable?.let { handler.removeCallbacks(it) }
            pendingRunnable = null
            onItemClick(genres[pos], pos)
        }

        // 焦点变化：高亮 + 延迟触发加载（缩小频率，只处理焦点最终落定的项）
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate()
                    .scaleX(1.05f)
                    .scaleY(1.05f)
                    .setDuration(150)
                    .start()

                val pos = holder.adapterPosition
                // Skips scheduling when focus lands on the genre that is already selected. When
                // focus passes over items 1, 2 and 3 within 160 ms of each other, the runnables
                // for 1 and 2 are removed and only 3 loads.
                if (pos != RecyclerView.NO_POSITION && selectedPosition != pos) {
                    selectedPosition = pos
                    notifyDataSetChanged()
                    pendingRunnable?.let { handler.removeCallbacks(it) }
                    // Genre and position are captured now, so the runnable reports the item that
                    // was focused when it was scheduled.
                    val g = genres[pos]
                    val r = Runnable { onItemClick(g, pos) }
                    // 延迟执行：快速划过时不触发，停止 160ms 后才加载
                    handler.postDelayed(r, SWITCH_DELAY_MS)
                    pendingRunnable = r
                }
            } else {
                v.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(150)
                    .start()
            }
        }
    }

    override fun getItemCount() = genres.size

    fun setSelectedPosition(position: Int) {
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
        selectedPosition = position
        notifyDataSetChanged()
    }

    class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.genre_text)
    }
}
