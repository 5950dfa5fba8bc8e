package com.dalvilia.iptv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Shared grid screen for movies & series with category rail + search. */
class GridActivity : BaseActivity() {
    /**
     * Both movies and series report the same screen name, "vod", because one activity serves both.
     */
    override val screen get() = "vod"
    private lateinit var loading: Loading
    private lateinit var search: EditText
    private lateinit var sortBtn: TextView
    private lateinit var catsRv: RecyclerView
    private lateinit var gridRv: RecyclerView
    /**
     * A category click passes the row's key to showCat. A poster click passes the adapter position
     * to open, which looks it up in shown.
     */
    private val cats = CatAdapter { showCat(it) }
    private val posters = PosterAdapter { open(it) }
    private var isSeries = false
    private var movies: Section<Vod>? = null
    private var series: Section<Series>? = null
    /**
     * The value indexes sortNames: 0 sorts newest added first, 1 sorts by name, 2 sorts by rating.
     * showCat applies it after filtering.
     */
    private var sort = 0
    private val sortNames = listOf("الأحدث إضافة", "حسب الاسم", "الأعلى تقييماً")
    /**
     * Holds the exact list last submitted to posters, so a clicked position maps back to its Vod
     * or Series object.
     */
    private var shown: List<Any> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_grid)
        // Any other extra, or none at all, opens movies.
        isSeries = intent.getStringExtra("type") == "series"
        Nav.setup(this, if (isSeries) "series" else "movies")
        loading = Loading(findViewById(android.R.id.content))
        search = findViewById(R.id.search); catsRv = findViewById(R.id.cats)
        gridRv = findViewById(R.id.grid)
        sortBtn = findViewById(R.id.sortBtn)
        search.hint = "بحث"
        sortBtn.visibility = View.VISIBLE
        sortBtn.text = sortNames[sort]
        // Each tap steps the sort and refilters the current category. For example, from 2, (2 + 1)
        // % 3 gives 0.
        sortBtn.setOnClickListener { sort = (sort + 1) % 3; sortBtn.text = sortNames[sort]; showCat(cats.selected) }
        catsRv.layoutManager = LinearLayoutManager(this)
        catsRv.itemAnimator = null; catsRv.adapter = cats
        gridRv.itemAnimator = null; applyMode()
        findViewById<TextView>(R.id.viewBtn).run { text = "العرض"; setOnClickListener { cycleViewMode() } }
        gridRv.setItemViewCacheSize(30)
        // Typing is ignored until the rail is filled after loading. After that, a non-empty query
        // searches every item, whatever the selected category.
        search.onText { if (cats.items.isNotEmpty()) showCat(cats.selected) }

        loading.show(if (isSeries) "جاري تحميل المسلسلات..." else "جاري تحميل الأفلام...")
        // Only one of movies or series is set per launch. allItems, catItems and catNames rely on
        // this to fall through to whichever one loaded.
        if (isSeries) Bg.run(this, { Repo.loadSeries(this) }) { r ->
            r.onSuccess { series = Langs.visible(this, it); setup() }
            r.onFailure { loading.error(errorText(it)) }
        } else Bg.run(this, { Repo.loadMovies(this) }) { r ->
            r.onSuccess { movies = Langs.visible(this, it); setup() }
            r.onFailure { loading.error(errorText(it)) }
        }
    }

    private fun cycleViewMode() {
        // Steps to the next stored mode and wraps at the end. If the saved mode is not in the
        // list, indexOf gives -1, so the result is index 0.
        val i = (Prefs.vodViews.indexOf(Prefs.vodView(this)) + 1) % Prefs.vodViews.size
        Prefs.setVodView(this, Prefs.vodViews[i])
        applyMode()
        Toast.makeText(this, "طريقة العرض: ${Prefs.vodViewNames[i]}", Toast.LENGTH_SHORT).show()
    }
    private fun applyMode() {
        val m = Prefs.vodView(this)
        posters.listMode = m == "list"
        // Any unrecognised mode falls back to six columns. The adapter is reattached after the
        // layout manager is replaced.
        val span = when (m) { "p4" -> 4; "p8" -> 8; "list" -> 2; else -> 6 }
        gridRv.layoutManager = GridLayoutManager(this, span)
        gridRv.adapter = posters
    }

    private fun allItems(): List<Any> = movies?.items ?: series?.items.orEmpty()
    private fun catItems(n: String): List<Any> =
        movies?.byCat?.get(n) ?: series?.byCat?.get(n).orEmpty()
    private fun catNames(): List<String> =
        movies?.cats ?: series?.cats.orEmpty()

    private fun setup() {
        loading.hide()
        findViewById<TextView>(R.id.count).text =
            "${fmt(allItems().size)} " + (if (isSeries) "مسلسل" else "فيلم")
        cats.submit(buildCats())
        // default landing tab = Continue Watching when it has items
        showCat(if (resumeItems().isNotEmpty()) RESUME else ALL)
        // Posted so the focus request runs after the rail's pending layout.
        catsRv.post { gridRv.requestFocus() }
    }

    /**
     * A series counts as in progress when its id is in the watched set, a movie when its url is in
     * the resume set. The casts hold because only one kind is loaded.
     */
    private fun resumeItems(): List<Any> = if (isSeries) {
        val watched = Prefs.watchedSeries(this)
        allItems().filter { (it as Series).id in watched }
    } else {
        val resume = Prefs.resumeSet(this)
        allItems().filter { (it as Vod).url in resume }
    }

    private fun buildCats(): List<CatItem> {
        val favs = Prefs.favs(this)
        val all = allItems()
        val list = mutableListOf<CatItem>()
        list += CatItem(RESUME, "▶ تابع المشاهدة", resumeItems().size)
        list += CatItem(ALL, "الجميع", all.size)
        // Capped at 100 to match the take(100) in showCat.
        list += CatItem(NEW, "🆕 أُضيف حديثاً", minOf(100, all.size))
        list += CatItem(FAV, "★ المفضلة", all.count { key(it) in favs })
        // The empty key marks a header row. showCat returns at once for an empty key, so tapping
        // it changes nothing.
        list += CatItem("", "📂 الأقسام", -1, true)
        // The "cat:" prefix is stripped again in showCat. The 1-based numbers in the labels are
        // removed from the grid header by regex.
        catNames().forEachIndexed { i, n -> list += CatItem("cat:$n", "${i + 1}   $n", catItems(n).size) }
        return list
    }

    /**
     * Produces the key matched against the favourites set: the url for a movie, "series:" plus the
     * id for a series.
     */
    private fun key(o: Any) = when (o) {
        is Vod -> o.url; is Series -> "series:${o.id}"; else -> ""
    }
    private fun title(o: Any) = when (o) {
        is Vod -> o.name; is Series -> o.name; else -> ""
    }
    private fun added(o: Any): Long = when (o) {
        is Vod -> o.added; is Series -> o.added; else -> 0L
    }
    /**
     * A blank or non-numeric rating sorts as 0.0.
     */
    private fun rate(o: Any) = when (o) {
        is Vod -> o.rating; is Series -> o.rating; else -> ""
    }.toDoubleOrNull() ?: 0.0

    private fun showCat(catKey: String) {
        if (catKey.isEmpty()) return
        cats.select(catKey)
        val q = search.text.toString().trim()
        val fav = Prefs.favs(this)
        // A non-empty query takes priority over the chosen category.
        var items = when {
            q.isNotEmpty() -> allItems().filter { title(it).contains(q, ignoreCase = true) }
            catKey == FAV -> allItems().filter { key(it) in fav }
            catKey == ALL -> allItems()
            catKey == RESUME -> resumeItems()
            catKey == NEW -> allItems().sortedByDescending { added(it) }.take(100)
            catKey.startsWith("cat:") -> catItems(catKey.removePrefix("cat:"))
            else -> emptyList()
        }
        items = when (sort) {
            1 -> items.sortedBy { title(it).lowercase() }
            2 -> items.sortedByDescending { rate(it) }
            else -> if (items.any { added(it) > 0 }) items.sortedByDescending { added(it) } else items
        }
        shown = items
        val header = if (q.isNotEmpty()) "نتائج البحث: $q"
            else cats.items.firstOrNull { it.key == catKey }
                ?.label.orEmpty().replace(Regex("^\\d+\\s+"), "")
        findViewById<TextView>(R.id.gridHeader).text = "$header  (${fmt(items.size)})"
        posters.favs = fav
        posters.submit(items.map {
            when (it) {
                is Vod -> PosterItem(it.name, it.poster, it.rating, key(it),
                    Prefs.progress(this, it.url), it.group)
                is Series -> PosterItem(it.name, it.cover, it.rating, key(it),
                    0, it.group)
                else -> PosterItem("", null, "", "")
            }
        })
        gridRv.scrollToPosition(0)
    }

    private fun open(i: Int) {
        // A stale or out-of-range position does nothing.
        val item = shown.getOrNull(i) ?: return
        // Exactly one of currentVod and currentSeries is left non-null before the details screen
        // starts.
        when (item) {
            is Vod -> { Repo.currentVod = item; Repo.currentSeries = null }
            is Series -> { Repo.currentSeries = item; Repo.currentVod = null }
        }
        startActivity(Intent(this, DetailsActivity::class.java))
    }

    override fun onRestart() {   // rebuild the category rail and reload the selected category
        super.onRestart()
        // Skipped if loading never finished. The selected key is read before submit, then
        // reapplied, so counts refresh without moving the selection.
        if (cats.items.isNotEmpty()) { val k = cats.selected; cats.submit(buildCats()); cats.select(k); showCat(k) }
    }

    companion object {
        /**
         * These keys start with "@", so they cannot clash with "cat:" keys.
         */
        const val RESUME = "@resume"
        const val ALL = "@all"
        const val NEW = "@new"
        const val FAV = "@fav"
    }
}
