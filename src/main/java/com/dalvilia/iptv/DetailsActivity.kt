/*
 * Shows a details screen for whichever movie or series Repo currently holds, and fills the title,
 * poster, rating, group and date straight away. It then loads the full details on a background
 * thread and hands them to bind, which stores them in `details`. That field gates trailer, episode
 * and series playback, so those actions do nothing until the load succeeds. onResume reads the
 * saved playback position from Prefs to refresh the resume button, and rebinds series details so
 * the "continue" label follows the last watched episode. Favourites are toggled in Prefs under a
 * key built from the movie URL or the series id.
 */
package com.dalvilia.iptv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * صفحة تفاصيل: تعرض معلومات VOD أو مسلسل ثم "تشغيل" أو متابعة الحلقات.
 */
class DetailsActivity : BaseActivity() {
    override val screen = "vod"
    private lateinit var loading: Loading
    private lateinit var btnPlay: TextView
    private lateinit var btnResume: TextView
    private lateinit var btnFav: TextView
    private lateinit var btnEpisodes: TextView
    private lateinit var btnTrailer: TextView

    /**
     * vod takes precedence over series for the name, poster, details fetch and favourite key,
     * while any non-null series switches the screen to series mode.
     */
    private var vod: Vod? = null
    private var series: Series? = null
    /**
     * Stays null until the background load succeeds.
     */
    private var details: Details? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        loading = Loading(findViewById(android.R.id.content))

        btnPlay = findViewById(R.id.btnPlay)
        btnResume = findViewById(R.id.btnResume)
        btnFav = findViewById(R.id.btnFav)
        btnEpisodes = findViewById(R.id.btnEpisodes)
        btnTrailer = findViewById(R.id.btnTrailer)

        for (b in listOf(btnPlay, btnResume, btnFav, btnEpisodes, btnTrailer)) b.focusScale(1.06f)

        vod = Repo.currentVod
        series = Repo.currentSeries

        val name = vod?.name ?: series?.name
        // Neither item has a name, so there is nothing to show and the screen closes before
        // anything else is set up.
        if (name == null) {
            finish()
            return
        }
        findViewById<TextView>(R.id.title).text = name
        findViewById<TextView>(R.id.kind).text = if (series != null) "مسلسل" else "فيلم"
        Img.load(findViewById(R.id.poster), vod?.poster ?: series?.cover)

        val rating = vod?.rating ?: series?.rating ?: ""
        setRating(rating)

        findViewById<TextView>(R.id.meta).text = vod?.group ?: series?.group
        // Only a series carries a plot at this point; a movie's plot arrives later through bind.
        series?.plot?.let { if (!it.isNullOrBlank()) findViewById<TextView>(R.id.plot).text = it }
        // The value is in seconds, so it is multiplied by 1000 for Date. Locale.US keeps the
        // digits Latin.
        val added = vod?.added ?: series?.added ?: 0L
        if (added > 0) {
            findViewById<TextView>(R.id.added).text =
                "أُضيف " + SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date(added * 1000))
        }

        btnFav.setOnClickListener {
            // toggleFav returns the new state; updateFav then rereads the list so the star matches
            // what was saved.
            val on = Prefs.toggleFav(this, favKey())
            updateFav()
            Toast.makeText(this, if (on) "أُضيف للمفضلة ★" else "أُزيل من المفضلة", Toast.LENGTH_SHORT).show()
        }
        updateFav()
        if (series != null) {
            btnPlay.text = "شاهد الآن"
            btnEpisodes.visibility = View.VISIBLE
        }

        btnPlay.setOnClickListener {
            if (series != null) playSeries() else playMovie(resume = false)
        }
        btnResume.setOnClickListener { playMovie(resume = true) }
        btnEpisodes.setOnClickListener { openEpisodes() }
        btnTrailer.setOnClickListener { openTrailer() }
        btnPlay.requestFocus()

        // اجلب التفاصيل الكاملة (الشرح/الممثلون/الإعلان...) بالخلفية
        loading.show("جاري تحميل التفاصيل...")
        // The name check above means that when vodSnap is null, seriesSnap is non-null.
        val vodSnap = vod
        val seriesSnap = series
        Bg.run(this, {
            if (vodSnap != null) Repo.movieDetails(this, vodSnap)
            else Repo.seriesDetails(this, seriesSnap!!)
        }) { r ->
            loading.hide()
            r.onSuccess { bind(it) }
            // Only a series reports failure, because it cannot be played without details; a movie
            // keeps its basic info and still plays.
            r.onFailure { e ->
                if (seriesSnap != null) loading.error(errorText(e))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return, for example from the player. A positive saved position (in ms,
        // keyed by the stream URL) shows Resume and relabels Play as restart from the beginning.
        vod?.let { v ->
            val pos = Prefs.pos(this, v.url)
            if (pos > 0) {
                btnResume.visibility = View.VISIBLE
                btnResume.text = "متابعة من ${time(pos)}"
                btnPlay.text = "من البداية"
            } else {
                btnResume.visibility = View.GONE
                btnPlay.text = "تشغيل"
            }
        }
        // Rebinding recomputes the "continue" label after episodes have been watched.
        details?.let { if (series != null) bind(it) }
    }

    private fun bind(d: Details) {
        details = d
        Repo.currentDetails = d
        if (!d.plot.isNullOrBlank()) findViewById<TextView>(R.id.plot).text = d.plot
        // سطر الميتاداتا: السنة • النوع • المدة • المواسم والحلقات
        val sub = listOf(
            d.year,
            d.genre.replace(",", " /"),
            d.duration,
            if (d.seasons.isNotEmpty())
                "${d.seasons.size} ${if (d.seasons.size == 1) "موسم" else "مواسم"} • ${d.seasons.values.sumOf { it.size }} حلقة"
            else ""
        ).filter { it.isNotBlank() }.joinToString("  •  ")
        findViewById<TextView>(R.id.meta).text = sub.ifBlank { d.meta }
        // الممثلون والمخرج
        findViewById<TextView>(R.id.cast).apply {
            val parts = listOfNotNull(
                d.cast.takeIf { it.isNotBlank() }?.let { "الممثلون: $it" },
                d.director.takeIf { it.isNotBlank() }?.let { "الإخراج: $it" }
            )
            if (parts.isNotEmpty()) { text = parts.joinToString("   •   "); visibility = View.VISIBLE }
        }
        if (!d.rating.isNullOrBlank()) setRating(d.rating)
        if (!d.trailer.isNullOrBlank()) btnTrailer.visibility = View.VISIBLE
        Img.load(findViewById(R.id.backdrop), d.backdrop ?: d.poster, 0)  // صورة عريضة للخلفية
        if (d.poster != null) Img.load(findViewById(R.id.poster), d.poster)

        // للمسلسل: اقترح متابعة آخر حلقة شوهدت
        if (series != null) {
            if (d.seasons.isEmpty()) {
                findViewById<TextView>(R.id.plot).append("\n\nلا توجد حلقات متاحة")
                btnEpisodes.visibility = View.GONE
            } else {
                // last returns positions into the seasons map and its episode list, so elementAt
                // depends on the map keeping the same iteration order that SeriesPlay used.
                SeriesPlay.last(this, series!!, d)?.let { (s, idx) ->
                    val season = d.seasons.keys.elementAt(s)
                    val epNum = d.seasons.values.elementAt(s)[idx].num
                    btnPlay.text = "تابع: م$season ح$epNum"
                }
            }
        }
    }

    private fun setRating(raw: String) {
        val v = raw.toDoubleOrNull()
        val stars = findViewById<TextView>(R.id.stars)
        val rating = findViewById<TextView>(R.id.rating)
        if (v == null || v <= 0) { stars.visibility = View.GONE; rating.visibility = View.GONE; return }
        // The rating is out of 10 and mapped to 0–5 stars: 7.4 becomes 3.7, which rounds to 4. A
        // rating of 0.9 gives 0.45, which rounds to 0 gold stars while the rating text is still
        // shown.
        val n = Math.round(v / 2.0).toInt().coerceIn(0, 5)
        stars.text = SpannableStringBuilder("★★★★★").apply {
            // The first n stars are gold and the rest are translucent white.
            setSpan(ForegroundColorSpan(0xFFF2C94C.toInt()), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(0x55FFFFFF), n, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        stars.visibility = View.VISIBLE
        rating.text = String.format(Locale.US, "%.1f/10", v)
        rating.visibility = View.VISIBLE
    }

    /** فتح الإعلان — يفضّل تطبيق يوتيوب، ويرجع للمتصفح. */
    private fun openTrailer() {
        // The trailer value is used as a YouTube video key: the app scheme is tried first, then
        // the web URL, then a toast if neither can be opened.
        val key = details?.trailer ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$key")))
        } catch (e: Exception) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key")))
            } catch (e2: Exception) {
                Toast.makeText(this, "ثبّت تطبيق YouTube لمشاهدة الإعلان", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun openEpisodes() {
        // details is set only by bind, which also passes it to Repo.setCurrentDetails before the
        // episodes screen can be opened.
        if (details == null) return
        startActivity(Intent(this, EpisodesActivity::class.java))
    }

    private fun playMovie(resume: Boolean) {
        val v = vod ?: return
        // A one-item playlist. The resume extra chooses between the saved position and the start.
        Repo.playlist = listOf(Channel(v.name, v.url, v.poster, v.group))
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("vod", true).putExtra("resume", resume))
    }

    private fun playSeries() {
        val d = details ?: return
        val s = series ?: return
        // ابدأ من آخر حلقة شوهدت إن وُجدت
        val (eps, startIdx) = SeriesPlay.last(this, s, d)?.let { (si, idx) ->
            d.seasons.values.elementAt(si) to idx
        } ?: ((d.seasons.values.firstOrNull() ?: return) to 0)
        SeriesPlay.play(this, s, eps, startIdx, true)
    }

    /**
     * Movies are keyed by stream URL, and series by a "series:" prefix plus the id.
     */
    private fun favKey() = vod?.url ?: "series:${series?.id}"

    private fun updateFav() {
        val on = Prefs.favs(this).contains(favKey())
        btnFav.text = if (on) "★" else "☆"
        btnFav.setTextColor(if (on) 0xFFF2C94C.toInt() else 0xFFF4F6FB.toInt())
    }

    /**
     * Formats milliseconds as h:mm:ss or m:ss, so 3725000 gives 1:02:05 and 65000 gives 1:05.
     */
    private fun time(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, ss) else String.format("%d:%02d", m, ss)
    }

    /** Static entry points for DetailsClickListener; each reaches the button's own work. */
    companion object {
        @JvmStatic fun toggleFavClick(a: DetailsActivity, v: View) { a.btnFav.callOnClick() }
        @JvmStatic fun playClick(a: DetailsActivity, v: View) { a.btnPlay.callOnClick() }
        @JvmStatic fun playMovieResume(a: DetailsActivity, v: View) = a.playMovie(true)
        @JvmStatic fun openEpisodesClick(a: DetailsActivity, v: View) = a.openEpisodes()
        @JvmStatic fun openTrailerClick(a: DetailsActivity, v: View) = a.openTrailer()
    }
}
