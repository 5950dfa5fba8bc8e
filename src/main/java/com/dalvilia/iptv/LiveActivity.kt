/*
 * Shows live channels as a category column beside a channel list, filled once Repo.loadLive
 * finishes in the background and setup stores the filtered section in sec. Category clicks and
 * search text both go through showCat, which picks the matching channels and hands them to the
 * channel adapter. Focusing a row updates the name and logo, posts a delayed preview on one shared
 * ExoPlayer, and starts an EPG request tagged with epgToken. The preview player is created lazily
 * and released in onStop and before opening PlayerActivity, so it is rebuilt on the next
 * playPreview.
 */
package com.dalvilia.iptv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** شاشة البث المباشر: أقسام + قائمة قنوات + معاينة حية + دليل البرامج (EPG). */
class LiveActivity : BaseActivity() {
    override val screen = "live"

    private lateinit var loading: Loading
    private lateinit var catsRv: RecyclerView
    private lateinit var listRv: RecyclerView
    private lateinit var search: EditText
    private lateinit var previewView: PlayerView
    private lateinit var previewLogo: ImageView
    private lateinit var pName: TextView
    private lateinit var pQuality: TextView
    private lateinit var epgList: LinearLayout

    /**
     * Visible section after language filtering; null until loading succeeds, which makes showCat,
     * refreshCounts and onRestart do nothing before then.
     */
    private var sec: Section<Channel>? = null
    private var hiddenN = 0
    /**
     * Brand name to channels; each key becomes a "brand:" category id, and showCat looks lists up
     * here.
     */
    private var brands: Map<String, List<Channel>> = emptyMap()
    private var preview: ExoPlayer? = null
    /**
     * Index into chans.items of the last focused row; -1 means none yet, so onStart schedules no
     * preview.
     */
    private var focused = -1
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted with a delay and removed on every focus change, so fast scrolling only plays the row
     * focus settles on.
     */
    private val startPreview = Runnable { playPreview() }
    /**
     * Incremented per focus change so that EPG replies for earlier channels can be recognised and
     * dropped.
     */
    private var epgToken = 0

    private val cats = CatAdapter { showCat(it) }
    private val chans = ChannelAdapter(
        { open(it) },
        { toggleFav(it) },
        { onFocusChannel(it) }
    )

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_live)
        Nav.setup(this, "live")

        loading = Loading(findViewById(android.R.id.content))
        catsRv = findViewById(R.id.cats)
        listRv = findViewById(R.id.list)
        search = findViewById(R.id.search)
        previewView = findViewById(R.id.preview)
        previewLogo = findViewById(R.id.previewLogo)
        pName = findViewById(R.id.pName)
        pQuality = findViewById(R.id.pQuality)
        epgList = findViewById(R.id.epgList)

        search.hint = "ابحث عن قناة"
        catsRv.layoutManager = LinearLayoutManager(this)
        applyMode()
        findViewById<TextView>(R.id.viewBtn).apply {
            text = "العرض"
            setOnClickListener {
                // Cycles to the next view mode, wrapping around; with two modes index 1 goes to 0,
                // and an unknown current mode (indexOf gives -1) goes to index 0.
                val idx = (Prefs.liveViews.indexOf(Prefs.liveView(this@LiveActivity)) + 1) % Prefs.liveViews.size
                Prefs.setLiveView(this@LiveActivity, Prefs.liveViews[idx])
                applyMode()
                Toast.makeText(this@LiveActivity, "طريقة العرض: " + Prefs.liveViewNames[idx], Toast.LENGTH_SHORT).show()
            }
        }
        // Disables change animations so resubmitted lists swap rows at once.
        listOf(catsRv, listRv).forEach { it.itemAnimator = null }
        catsRv.adapter = cats
        listRv.setItemViewCacheSize(20)

        // Re-filters the selected category on each edit; a non-empty query overrides the category
        // in showCat.
        search.onText { if (sec != null) showCat(cats.selected) }

        loading.show("جاري تحميل القنوات...")
        Bg.run(this, { Repo.loadLive(this) }) { r ->
            r.onSuccess { setup(it) }.onFailure { loading.error(errorText(it)) }
        }
    }

    private fun applyMode() {
        val mode = Prefs.liveView(this)
        chans.setMode(mode)
        // A 3-column grid or a plain list; the adapter is reattached after the layout manager is
        // replaced.
        listRv.layoutManager =
            if (mode == "grid") GridLayoutManager(this, 3) else LinearLayoutManager(this)
        listRv.adapter = chans
    }

    private fun setup(s: Section<Channel>) {
        val flt = Langs.visible(this, s)
        hiddenN = Langs.hiddenCount(this, s)
        // Identity check: when Langs.visible returned the section unchanged, the cached
        // Repo.liveBrands is reused; otherwise brands are regrouped from the filtered items so
        // counts match.
        brands = if (flt === s) Repo.liveBrands else Brands.group(flt.items)
        sec = flt
        loading.hide()
        findViewById<TextView>(R.id.count).text = "${fmt(flt.items.size)} قناة"
        cats.submit(catItems(this, flt, brands, hiddenN))
        // The "cat" extra wins; otherwise recent history decides between RECENT and ALL.
        val target = intent.getStringExtra("cat")
            ?: if (Prefs.recent(this).isNotEmpty()) RECENT else ALL
        showCat(target)
        // Recent URLs may match no visible channel, which leaves the list empty; only then does it
        // fall back to ALL.
        if (chans.itemCount == 0 && target == RECENT) showCat(ALL)
        // Posted to run after the current frame, focusing the list when it has rows and the
        // categories otherwise.
        listRv.post {
            if (chans.itemCount > 0) listRv.requestFocus() else catsRv.requestFocus()
        }
    }

    private fun showCat(id: String) {
        val s = sec ?: return
        // Header rows built by catItems carry an empty id and are ignored here.
        if (id.isEmpty()) return
        cats.select(id)
        val q = search.text.toString().trim()
        val favSet = Prefs.favs(this)
        // Branch order matters: any search text searches the whole section, e.g. typing while in
        // FAV also finds non-favourites.
        val list = when {
            q.isNotEmpty() -> s.items.filter { it.name.contains(q, true) }
            id == FAV -> s.items.filter { favSet.contains(it.url) }
            id == ALL -> s.items
            id == SPORTS -> s.items.filter { Brands.isSport(it) }
            id == RECENT -> {
                val byUrl = s.items.associateBy { it.url }
                // Keeps the order of Prefs.recent and drops URLs no longer present in the section.
                Prefs.recent(this).mapNotNull { byUrl[it] }
            }
            id.startsWith("brand:") -> brands[id.removePrefix("brand:")] ?: emptyList()
            id.startsWith("cat:") -> s.byCat[id.removePrefix("cat:")] ?: emptyList()
            else -> emptyList()
        }
        chans.setFavs(favSet)
        chans.submit(list)
        listRv.scrollToPosition(0)
    }

    private fun onFocusChannel(idx: Int) {
        if (idx < 0 || idx >= chans.items.size) return
        focused = idx
        val ch = chans.items[idx]
        pName.text = ch.name
        pQuality.text = ""
        Img.load(previewLogo, ch.logo, 0)
        // Debounce: the preview starts 600 ms after the last focus change.
        handler.removeCallbacks(startPreview)
        handler.postDelayed(startPreview, 600L)
        // Shows a loading or "no guide" placeholder at once, before any EPG result arrives.
        showEpg(emptyList(), if (ch.streamId != null) "جاري تحميل دليل البرامج..." else "لا يتوفر دليل برامج لهذه القناة")
        val token = ++epgToken
        if (ch.streamId != null) {
            Bg.run(this, { Repo.epg(this, ch, 5) }) { r ->
                // ignore results for a channel that is no longer focused
                if (token != epgToken) return@run
                val items = r.getOrNull().orEmpty()
                showEpg(items, if (items.isEmpty()) "لا يتوفر دليل برامج لهذه القناة" else null)
            }
        }
    }

    private fun showEpg(items: List<EpgItem>, emptyMsg: String?) {
        epgList.removeAllViews()
        if (emptyMsg != null) {
            epgList.addView(TextView(this).apply {
                text = emptyMsg; setTextColor(0xFF8A93AD.toInt()); textSize = 14f
            })
            return
        }
        val inflater = LayoutInflater.from(this)
        items.forEachIndexed { i, it ->
            val v = inflater.inflate(R.layout.item_epg, epgList, false)
            v.findViewById<TextView>(R.id.time).text =
                if (it.end.isNotEmpty()) "${it.start} ~ ${it.end}" else it.start
            val title = v.findViewById<TextView>(R.id.title)
            title.text = it.title
            // Highlights items marked now, and always the first entry.
            if (it.now || i == 0) title.setTextColor(0xFFF2C94C.toInt())
            epgList.addView(v)
        }
    }

    private fun playPreview() {
        val ch = chans.items.getOrNull(focused) ?: return
        // The player and its listener are created once and reused for every later preview.
        val p = preview ?: PlayerKit.build(this, false).also {
            preview = it
            previewView.player = it
            val pl = it
            it.addListener(object : Player.Listener {
                override fun onPlayerError(e: PlaybackException) {
                    // Falling behind the live window restarts at the default live position; any
                    // other error shows the failure text in pQuality.
                    if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        pl.seekToDefaultPosition(); pl.prepare()
                    } else pQuality.text = "تعذر تشغيل المعاينة — اضغط OK للتشغيل"
                }
                override fun onVideoSizeChanged(s: VideoSize) { pQuality.text = PlayerKit.quality(pl.videoFormat) }
            })
        }
        // Replaces the whole queue with the focused channel's single item.
        p.setMediaItems(listOf(PlayerKit.item(ch.url)))
        p.prepare()
        p.playWhenReady = true
    }

    override fun onStart() {
        super.onStart()
        // onStop released the player, so returning re-previews the last focused row after 400 ms.
        if (focused >= 0) {
            handler.removeCallbacks(startPreview)
            handler.postDelayed(startPreview, 400)
        }
    }

    override fun onStop() {
        super.onStop()
        // Clears every pending callback on the handler, including a queued startPreview.
        handler.removeCallbacksAndMessages(null)
        preview?.release()
        preview = null
        previewView.player = null
    }

    private fun open(idx: Int) {
        if (idx < 0 || idx >= chans.items.size) return
        handler.removeCallbacks(startPreview)
        // PlayerActivity receives the current list through Repo.playlist and the row position as
        // the "index" extra.
        preview?.release(); preview = null; previewView.player = null
        Repo.playlist = chans.items
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("index", idx))
    }

    private fun toggleFav(idx: Int) {
        val ch = chans.items.getOrNull(idx) ?: return
        // Returns the new state: true means the channel was added.
        val nv = Prefs.toggleFav(this, ch.url)
        chans.setFavs(Prefs.favs(this))
        // Rebinds only this row, then refreshCounts rebuilds category rows so the favourite count
        // updates.
        chans.notifyItemChanged(idx)
        refreshCounts()
        Toast.makeText(
            this, if (nv) "أُضيفت للمفضلة ★" else "أُزيلت من المفضلة", Toast.LENGTH_SHORT
        ).show()
    }

    private fun refreshCounts() {
        val s = sec ?: return
        val sel = cats.selected
        cats.submit(catItems(this, s, brands, hiddenN))
        // cats.submit replaces the rows, so the previous selection is reapplied.
        cats.select(sel)
    }

    override fun onRestart() {
        super.onRestart()
        // setup selects its own initial category, so the earlier selection is saved first and
        // restored afterwards.
        Repo.live?.let { if (sec != null) { val sel = cats.selected; setup(it); showCat(sel) } }
    }

    companion object {
        @JvmStatic fun onViewModeClick(a: LiveActivity, v: View) { a.findViewById<View>(R.id.viewBtn).callOnClick() }
        /**
         * The "@" prefix keeps these ids apart from "brand:" and "cat:" ids.
         */
        const val ALL = "@all"
        const val FAV = "@fav"
        const val SPORTS = "@sports"
        const val RECENT = "@recent"

        /**
         * Builds four fixed rows, then an optional brand header with brand rows, a subscription
         * header with its categories, and an optional hidden-languages note; headers use an empty
         * id, count -1 and a true flag. E.g. 3 brands, 10 categories and hiddenN 2 give
         * 4+1+3+1+10+1 = 20 rows.
         */
        fun catItems(
            c: Context,
            s: Section<Channel>,
            brands: Map<String, List<Channel>>,
            hiddenN: Int = 0
        ): List<CatItem> {
            val favQ = Prefs.favs(c)
            val urls = s.items.mapTo(HashSet()) { it.url }
            return buildList {
                // Counts only recent URLs still present in this section.
                val rv = Prefs.recent(c); add(CatItem(RECENT, "شوهدت مؤخراً", rv.count { it in urls }))
                add(CatItem(ALL, "الجميع", s.items.size))
                add(CatItem(FAV, "★ المفضلة", s.items.count { it.url in favQ }))
                add(CatItem(SPORTS, "⚽ الرياضة", s.items.count { Brands.isSport(it) }))
                if (brands.isNotEmpty()) {
                    add(CatItem("", "📁 حسب القناة", -1, true))
                    brands.forEach { (b, items) -> add(CatItem("brand:$b", b, items.size)) }
                }
                add(CatItem("", "📂 أقسام الاشتراك", -1, true))
                s.cats.forEach { add(CatItem("cat:$it", it, s.byCat[it]?.size ?: 0)) }
                if (hiddenN > 0) add(
                    CatItem("", "مخفي $hiddenN قسم بلغات أخرى • من الإعدادات", -1, true)
                )
            }
        }
    }
}
