/*
 * Runs the TV home screen: a grid of focusable tiles that open live, movie, series, favourites,
 * playlist and settings screens, plus a rotating featured-movie banner. On creation it routes to
 * welcome or setup first, otherwise it may auto-resume the last stream. Each resume refreshes the
 * account status and, while the featured list is empty, loads movies into it. A main-thread
 * handler then cycles the banner every 12 seconds. Each banner change starts a background details
 * fetch that is ignored if the banner has moved on.
 */
package com.dalvilia.iptv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.load

class HomeActivity : BaseActivity() {
    override val screen = "home"

    private val handler = Handler(Looper.getMainLooper())

    private var featured = listOf<Vod>()
    /**
     * Index into featured; the hero buttons and the rotation read it, and each details callback
     * compares it with its own saved copy.
     */
    var featIndex = 0

    private lateinit var account: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        account = findViewById(R.id.account)
        findViewById<View>(R.id.logo).clipToOutline = true

        val actions: Map<Int, () -> Unit> = mapOf(
            R.id.tLive     to { go(Intent(this, LiveActivity::class.java)) },
            R.id.tMovies   to { go(Intent(this, GridActivity::class.java).putExtra("type","movies")) },
            R.id.tSeries   to { go(Intent(this, GridActivity::class.java).putExtra("type","series")) },
            R.id.tSports   to { go(Intent(this, LiveActivity::class.java).putExtra("cat", "@sports")) },
            R.id.tResume   to { go(Intent(this, GridActivity::class.java).putExtra("type","movies")) },
            R.id.tFav      to { go(Intent(this, LiveActivity::class.java).putExtra("cat", "@fav")) },
            R.id.tSubs     to { startActivity(Intent(this, PlaylistsActivity::class.java)) },
            R.id.tSettings to { startActivity(Intent(this, SettingsActivity::class.java)) },
            R.id.hTest     to { startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("test", true)) },
            R.id.hStatus   to { startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("test", true)) }
        )

        // Every tile gets the same focus zoom and a click that runs its mapped action, so adding a
        // tile only needs a new map entry.
        actions.forEach { (id, action) ->
            findViewById<View>(id).apply {
                focusScale(1.08f)
                setOnClickListener { action()  }
            }
        }

        listOf(R.id.heroPlay, R.id.heroInfo).forEach { findViewById<View>(it).apply {
             focusScale(1.05f)
        } }

        findViewById<View>(R.id.heroPlay).setOnClickListener { playFeatured(it) }
        findViewById<View>(R.id.heroInfo).setOnClickListener { openFeaturedDetails(it) }

        // Starts focus on the live tile so a remote has a starting point.
        findViewById<View>(R.id.tLive).requestFocus()

        // The savedInstanceState check keeps a recreated activity from showing welcome again. In
        // that case it falls through to the setup check.
        if (!Prefs.welcomeSeen(this) && savedInstanceState == null) {
            startActivity(Intent(this, WelcomeActivity::class.java))
        } else if (!Prefs.isConfigured(this)) {
            startActivity(Intent(this, SetupActivity::class.java))
        } else {
            maybeAutoResume()
        }
    }

    // Sends the user to setup first while no subscription is configured.
    private fun go(i: Intent) {
        startActivity(if (!Prefs.isConfigured(this)) Intent(this, SetupActivity::class.java) else i)
    }

    /**
     * Wraps the featured movie in a one-item channel playlist before opening the player with the
     * vod flag. With no featured items it does nothing.
     */
    private fun playFeatured(v: View) {
        val f = featured.getOrNull(featIndex) ?: return
        Repo.playlist = listOf(Channel(f.name, f.url, f.poster, f.group))
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("vod", true))
    }

    private fun openFeaturedDetails(v: View) {
        val f = featured.getOrNull(featIndex) ?: return
        Repo.currentVod = f; Repo.currentSeries = null
        startActivity(Intent(this, DetailsActivity::class.java))
    }

    // Cycles through the featured items every 12 seconds.
    private val rotate = object : Runnable { 
        override fun run() { 
            // With zero or one item the index stays put, but the runnable still reposts itself.
            // With 8 items, index 7 wraps to (7+1)%8 = 0.
            if (featured.size > 1) { 
                featIndex = (featIndex + 1) % featured.size
                showFeatured() 
            }
            handler.postDelayed(this, 12_000L) 
        } 
    }

    private fun showFeatured() {
        val f = featured.getOrNull(featIndex) ?: return
        findViewById<TextView>(R.id.heroTitle).text = f.name
        // Rating "7.5" and group "Action" give "★ 7.5  •  Action". A blank rating is dropped,
        // leaving only "Action".
        findViewById<TextView>(R.id.heroMeta).text = listOf(if (f.rating.isNotBlank()) "★ ${f.rating}" else "", f.group).filter { it.isNotBlank() }.joinToString("  •  ")
        // Clears the previous plot so old text does not sit under a new title while details load.
        findViewById<TextView>(R.id.heroPlot).text = ""
        findViewById<View>(R.id.heroPlay).visibility = View.VISIBLE
        findViewById<View>(R.id.heroInfo).visibility = View.VISIBLE

        val bg = findViewById<ImageView>(R.id.heroBg)
        if (Img.override != null) {
            Img.load(bg, f.poster, 0)
        } else {
            bg.load(f.poster) {
                crossfade(600)
                size(64, 96)
            }
        }
        // Snapshot of the index at request time. If rotation moves from 2 to 3 before details for
        // item 2 arrive, that result is dropped.
        val featIndexToken = featIndex
        Bg.run(this, { Repo.movieDetails(this, f) }) { r ->
            val d = r.getOrNull() ?: return@run
            if (featIndexToken != featIndex) return@run // المستخدم انتقل لغيره
            findViewById<TextView>(R.id.heroPlot).text = d.plot
            if (d.meta.isNotBlank()) findViewById<TextView>(R.id.heroMeta).text = listOf(if (d.rating.isNotBlank()) "★ ${d.rating}" else "", d.meta).filter { it.isNotBlank() }.joinToString("  •  ")
            d.backdrop?.let {
                // The backdrop is loaded only when it differs from the poster already shown.
                if (it != f.poster) {
                    if (Img.override != null) {
                        Img.load(bg, it, 0)
                    } else {
                        bg.load(it) {
                            crossfade(600)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshInfo()
        // Removing first keeps repeated resumes from queueing several rotations; onPause removes
        // it again.
        handler.removeCallbacks(rotate)
        handler.postDelayed(rotate, 12_000L)
    }

    override fun onPause() { super.onPause(); handler.removeCallbacks(rotate) }

    private fun refreshInfo() {
        if (!Prefs.isConfigured(this)) {
            account.text = "لم يتم إعداد الاشتراك بعد — اضغط الإعدادات"; return
        }
        Repo.sync(this)
        val status = findViewById<TextView>(R.id.hStatus)
        Bg.run(this, { Repo.account(this) }) { r ->
            val msg = r.getOrElse { errorText(it).lineSequence().first() }
            account.text = msg
            // Marked bad when the fetch failed or the shown text contains either of the two marker
            // phrases.
            var ok = !r.isFailure && !("منتهي" in account.text || "غير صحيحة" in account.text)
            status.text = if (ok) "● السيرفر: ممتاز" else "● السيرفر: فيه مشكلة"
            status.setTextColor(if (ok) 0xFF7EE2A0.toInt() else 0xFFFF6B6F.toInt())
        }
        // Movies load only while nothing is featured. If no item has a poster, featured stays
        // empty and the load repeats on the next resume.
        if (featured.isEmpty()) {
            Bg.run(this, { Repo.loadMovies(this) }) { r ->
                r.getOrNull()?.let { s ->
                    val withPoster = s.items.filter { !it.poster.isNullOrBlank() }
                    // If any item has an added value, newest come first. Otherwise the server
                    // order is kept. At most 8 are taken.
                    val recent = withPoster.any { it.added > 0 }
                    val pool = if (recent) withPoster.sortedByDescending { it.added } else withPoster
                    featured = pool.take(8)
                    featIndex = 0
                    showFeatured()
                }
            }
        }
    }

    /**
     * Lives on the companion, so auto-resume fires at most once per process, even across new
     * instances of this activity.
     */
    companion object {
        private var autoDone = false
        @JvmStatic fun runAction(f: Function0<*>, v: View) { f.invoke() }
    }

    private fun maybeAutoResume() {
        if (autoDone || !Prefs.autoResume(this)) return
        val last = Prefs.lastUrl(this)
        if (last.isBlank()) return
        // Set before the load starts, so a failed load or a missing URL is not retried.
        autoDone = true
        Bg.run(this, { Repo.loadLive(this) }) { result ->
            result.getOrNull()?.let { section ->
                val idx = section.items.indexOfFirst { it.url == last }
                if (idx >= 0) {
                    Repo.playlist = section.items
                    startActivity(Intent(this, PlayerActivity::class.java).putExtra("index", idx))
                }
            }
        }
    }
}
