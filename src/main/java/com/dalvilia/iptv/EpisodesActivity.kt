/*
 * Shows one series' episodes as a list of seasons and a list of the chosen season's episodes.
 * onCreate takes the series and details held by Repo and closes the activity if either is missing
 * or there are no seasons. Otherwise it opens the season and episode that SeriesPlay.last returns,
 * or the first of each. The shared field season holds the selected index: showSeason updates it,
 * swaps the episode adapter's items and redraws both lists, and the season adapter reads it to
 * mark its selected row. Episode rows read Prefs on every bind, so onResume rebinds them whenever
 * the activity returns to the foreground.
 */
package com.dalvilia.iptv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

class EpisodesActivity : BaseActivity() {
    override val screen = "vod"

    private lateinit var s: Series
    private lateinit var d: Details
    /**
     * This is an index in d.seasons' iteration order, not a season key. It stays 0 until onCreate
     * calls showSeason.
     */
    private var season = 0
    private lateinit var seasonRv: RecyclerView
    private lateinit var list: RecyclerView

    private val seasonAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // The adapter is attached only after d is assigned in onCreate, and this count relies on
        // that because d is lateinit.
        override fun getItemCount() = d.seasons.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val tv = LayoutInflater.from(p.context).inflate(R.layout.item_season, p, false) as TextView
            // Height 54 and margin 8 are scaled by display density; the width is MATCH_PARENT.
            // For example, at density 2.0 a row is 108px tall with a 16px gap.
            tv.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (54 * p.resources.displayMetrics.density).toInt()).apply {
                bottomMargin = (8 * p.resources.displayMetrics.density).toInt()
            }
            tv.textSize = 18f
            return object : RecyclerView.ViewHolder(tv) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val tv = h.itemView as TextView
            // Key and count are fetched by position, so rows follow the map's iteration order.
            // elementAt walks the collection on each bind.
            val key = d.seasons.keys.elementAt(pos)
            val count = d.seasons.values.elementAt(pos).size
            tv.text = "الموسم $key   ($count)"
            // showSeason notifies both the old and the new index, so this flag is refreshed on
            // both rows.
            tv.isSelected = pos == season
            tv.setOnClickListener { val p = h.pos() ?: return@setOnClickListener; showSeason(p, true) }
            // تحميل الموسم عند التركيز عليه
            tv.setOnFocusChangeListener { _, hasFocus ->
                val p = h.pos()
                // Focus only previews a season: showSeason gets focus=false, so focus stays in the
                // season list. The post runs the change after the focus event, and the second
                // check skips it if this season was already selected by then.
                if (hasFocus && p != null && p != season) tv.post { if (p != season) showSeason(p, false) }
            }
        }
    }

    /**
     * Falls back to layoutPosition when bindingAdapterPosition is NO_POSITION (-1). It returns
     * null if both are negative, so listeners ignore the event.
     */
    private fun RecyclerView.ViewHolder.pos(): Int? = bindingAdapterPosition.takeIf { it >= 0 } ?: layoutPosition.takeIf { it >= 0 }

    /** يُحمّل الموسم المختار في قائمة الحلقات. focus=true ينقل التركيز فوراً لبدايتها (Enter/Click). */
    private fun showSeason(pos: Int, focus: Boolean) {
        // An out-of-range index, such as a stale one, is ignored and leaves the current season
        // unchanged.
        if (pos < 0 || pos >= d.seasons.size) return
        // The previous index is kept so that both the old and the new season rows are rebound for
        // their selected state.
        val prev = season
        season = pos
        val eps = d.seasons.values.elementAt(pos)
        // items is assigned directly, so it is the following notifyDataSetChanged that redraws the
        // episode list.
        epAdapter.items = eps
        epAdapter.notifyDataSetChanged()
        seasonAdapter.notifyItemChanged(prev); seasonAdapter.notifyItemChanged(pos)
        findViewById<TextView>(R.id.epSub).text =
            "الموسم ${d.seasons.keys.elementAt(pos)}  •  ${eps.size} حلقة"
        list.scrollToPosition(0)
        // The post lets the new rows be laid out before the first child takes focus. With
        // focus=false, as in a preview from the season list, focus is not moved.
        if (focus) list.post { list.getChildAt(0)?.requestFocus() }
    }

    /**
     * Holds only the selected season's episodes. items is replaced by showSeason.
     */
    private val epAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<Episode> = emptyList()
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(p.context).inflate(R.layout.item_ep_row, p, false)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val e = items[pos]
            h.itemView.findViewById<TextView>(R.id.num).text = e.num.toString()
            h.itemView.findViewById<TextView>(R.id.title).text = e.title
            // A season that is not a number falls back to 1. For example, season "2" and episode 7
            // give S02E07, and Locale.US keeps the digits ASCII.
            val code = "S%02dE%02d".format(Locale.US, e.season.toIntOrNull() ?: 1, e.num)
            h.itemView.findViewById<TextView>(R.id.sub).text = "$code  •  ${s.name}"
            // لون/نص المدة: هل هي آخر حلقة شغّلها؟
            val isLast = Prefs.lastEp(this@EpisodesActivity, s.id) == e.url
            val durTv = h.itemView.findViewById<TextView>(R.id.dur)
            // For the last-watched episode, the duration is appended after a separator unless it
            // is blank.
            durTv.text = if (isLast) "▶ آخر حلقة شاهدتها" + (if (e.duration.isBlank()) "" else "  •  ${e.duration}") else e.duration
            durTv.setTextColor(if (isLast) 0xFFF2C94C.toInt() else 0xFF8A93AD.toInt())
            // شريط واضح للتقدّم داخل الحلقة (مشاهدة جزئية)
            val prog = Prefs.progress(this@EpisodesActivity, e.url)
            h.itemView.findViewById<ProgressBar>(R.id.progress).apply {
                // The bar appears only for a positive stored progress. Zero hides it as GONE, so
                // it takes no space.
                visibility = if (prog > 0) android.view.View.VISIBLE else android.view.View.GONE
                progress = prog
            }
            Img.load(h.itemView.findViewById(R.id.img), e.image)
            h.itemView.setOnClickListener {
                val p = h.pos() ?: return@setOnClickListener
                // SeriesPlay.play receives the whole current season list with the clicked index,
                // not a single episode.
                SeriesPlay.play(this@EpisodesActivity, s, items, p, true)
            }
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val currentSeries = Repo.currentSeries
        val currentDetails = Repo.currentDetails
        // With no series, no details or no seasons there is nothing to show, so the activity
        // finishes before setContentView. The return keeps the lateinit fields from being read.
        if (currentSeries == null || currentDetails == null || currentDetails.seasons.isEmpty()) { finish(); return }
        s = currentSeries; d = currentDetails
        setContentView(R.layout.activity_episodes)
        // The poster is used when the backdrop is null.
        findViewById<ImageView>(R.id.backdrop).let { Img.load(it, d.backdrop ?: d.poster, 0) }
        findViewById<TextView>(R.id.epTitle).text = s.name

        seasonRv = findViewById(R.id.epSeasons); list = findViewById(R.id.epList)
        // With no item animators, the frequent full and per-item notifications redraw rows at
        // once, without change animations.
        seasonRv.layoutManager = LinearLayoutManager(this); seasonRv.itemAnimator = null; seasonRv.adapter = seasonAdapter
        list.layoutManager = LinearLayoutManager(this); list.itemAnimator = null; list.adapter = epAdapter
        // أزرار القفز: ↑ عشر حلقات للخلف، ↓ عشر للأمام
        findViewById<View>(R.id.epUp).setOnClickListener { jump(-10) }
        findViewById<View>(R.id.epDown).setOnClickListener { jump(10) }

        // target pairs a season index with an episode position. When it is null, the first season
        // and the first episode are used.
        val target = SeriesPlay.last(this, s, d)
        showSeason(target?.first ?: 0, false)
        val focusPos = target?.second ?: 0
        list.scrollToPosition(focusPos)
        // The lookup is posted so it runs after layout. If it yields null, focus goes to the first
        // attached child instead.
        list.post {
            val v = list.layoutManager?.findViewByPosition(focusPos)
            if (v != null) v.requestFocus() else list.getChildAt(0)?.requestFocus()
        }
    }

    /** قفزة بمقدار delta من الحلقة المركّز عليها (أو أول حلقة ظاهرة)، ثم نقل التركيز إليها. */
    private fun jump(delta: Int) {
        val lm = list.layoutManager as LinearLayoutManager
        val focused = list.focusedChild
        // Uses the focused row's adapter position, or, when nothing in the list has focus, a
        // position from the layout manager lookups. If neither yields one, it is -1.
        val from = if (focused != null) list.getChildViewHolder(focused)?.absoluteAdapterPosition ?: -1
            else lm.findFirstVisibleItemPosition()
        // Clamped to the list. From 5, a delta of -10 gives -5, which becomes 0. From 5, +10 in a
        // 12-episode season gives 15, which becomes 11. From -1, +10 gives 9. With no items the
        // upper bound is 0.
        val to = (from + delta).coerceIn(0, (epAdapter.itemCount - 1).coerceAtLeast(0))
        list.scrollToPosition(to)
        list.post { lm.findViewByPosition(to)?.requestFocus() }   // بعد تمكّن الانتقال
    }

    /**
     * Rebinds every episode row, so last-watched markers and progress bars re-read Prefs each time
     * the activity resumes.
     */
    override fun onResume() { super.onResume(); epAdapter.notifyDataSetChanged() }

    companion object {
        @JvmStatic fun onJumpBackClick(a: EpisodesActivity, v: View) = a.jump(-10)
        @JvmStatic fun onJumpForwardClick(a: EpisodesActivity, v: View) = a.jump(10)
        @JvmStatic fun onSeasonClick(a: EpisodesActivity, h: RecyclerView.ViewHolder, v: View) { h.itemView.callOnClick() }
    }
}
