/*
 * Robolectric tests that drive Home, the movie and series grids, Details and Episodes against the
 * account login sets up, checking shown text, started intents and saved preferences. grid and
 * details start a screen and pass a condition to waitFor, so assertions run only after the
 * screen's content has loaded.
 */
package com.dalvilia.iptv

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, the movie and series grids, Details and Episodes, fed by the stub provider. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    /**
     * Runs before each test so every screen sees a logged-in account.
     */
    @Before fun account() = login()

    private fun grid(type: String): GridActivity {
        val g = start(GridActivity::class.java, Intent(ctx, GridActivity::class.java).putExtra("type", type))
        // The grid adapter stays empty until its data arrives, so the wait requires at least one
        // item.
        waitFor("grid") { g.findViewById<RecyclerView>(R.id.grid).adapter!!.itemCount > 0 }
        return g
    }
    private fun GridActivity.titles() = (findViewById<RecyclerView>(R.id.grid).adapter as PosterAdapter).items.map { it.title }

    /**
     * open sets Repo.currentVod or currentSeries before the screen starts. The wait ends once
     * details are set and the loading view is no longer visible.
     */
    private fun details(open: () -> Unit): DetailsActivity {
        open()
        val d = start(DetailsActivity::class.java)
        waitFor("details") { Repo.currentDetails != null && d.findViewById<View>(R.id.loading)?.visibility != View.VISIBLE }
        return d
    }

    @Test fun homeTilesOpenScreensAndFeaturedShowsNewestMovie() {
        val home = start(HomeActivity::class.java)
        waitFor("featured") { home.text(R.id.heroTitle) == "Harbor Run" }
        waitFor("account") { home.text(R.id.account).isNotEmpty() }
        assertTrue(home.text(R.id.account).startsWith("الاشتراك فعّال"))
        home.click(R.id.tSeries)
        // Each tile is checked through the intent it starts: the type extra for series, the cat
        // extra for sports, and Details for the hero button, which also sets Repo.currentVod.
        assertEquals("series", shadowOf(home).nextStartedActivity.getStringExtra("type"))
        home.click(R.id.tSports)
        assertEquals(LiveActivity.SPORTS, shadowOf(home).nextStartedActivity.getStringExtra("cat"))
        home.click(R.id.heroInfo)
        assertEquals(DetailsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals("Harbor Run", Repo.currentVod!!.name)
    }

    @Test fun homeResumesLastChannelOnStart() {
        Prefs.save(ctx, "xtream", "", Provider.url, "demo", "demo", true)
        // A saved account plus a last channel URL makes Home start the player by itself. Index 2
        // is that URL's position in the live list.
        Prefs.setLastUrl(ctx, Repo.loadLive(ctx).items[2].url)
        val home = start(HomeActivity::class.java)
        waitFor("auto resume") { shadowOf(home).peekNextStartedActivity() != null }
        val i = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(2, i.getIntExtra("index", -1))
    }

    @Test fun movieGridCategoriesSearchSortAndViewMode() {
        val g = grid("movies")
        assertEquals(listOf("Harbor Run", "Silent Valley", "Iron Coast"), g.titles())
        // The Action category narrows the three movies to two.
        g.findViewById<RecyclerView>(R.id.cats).pick("cat:Action")
        assertEquals(listOf("Harbor Run", "Iron Coast"), g.titles())
        // The first sort click keeps this order. After a second click and a return to all
        // categories, Silent Valley comes first.
        g.click(R.id.sortBtn)
        assertEquals(listOf("Harbor Run", "Iron Coast"), g.titles())
        g.click(R.id.sortBtn)
        g.findViewById<RecyclerView>(R.id.cats).pick(GridActivity.ALL)
        assertEquals(listOf("Silent Valley", "Harbor Run", "Iron Coast"), g.titles())
        // Search ignores case: "coast" finds Iron Coast.
        g.findViewById<EditText>(R.id.search).setText("coast")
        assertEquals(listOf("Iron Coast"), g.titles())
        // The view button saves p4 and switches the grid to four columns.
        g.click(R.id.viewBtn)
        assertEquals("p4", Prefs.vodView(ctx))
        assertEquals(4, (g.findViewById<RecyclerView>(R.id.grid).layoutManager as GridLayoutManager).spanCount)
    }

    @Test fun seriesGridOpensDetails() {
        val g = grid("series")
        assertEquals(listOf("Desert Lights", "Night Shift"), g.titles())
        // Row 1 is Night Shift. Clicking it sets Repo.currentSeries and opens Details.
        g.findViewById<RecyclerView>(R.id.grid).row(1).performClick()
        assertEquals("Night Shift", Repo.currentSeries!!.name)
        assertEquals(DetailsActivity::class.java.name, shadowOf(g).nextStartedActivity.component!!.className)
    }

    @Test fun movieDetailsFavouritePlayResumeAndTrailer() {
        val d = details { Repo.currentSeries = null; Repo.currentVod = Repo.loadMovies(ctx).items.first { it.name == "Harbor Run" } }
        assertTrue(d.text(R.id.meta).contains("1س 45د"))
        assertTrue(d.text(R.id.cast).contains("K. Lane"))
        d.click(R.id.btnFav)
        assertEquals("★", d.text(R.id.btnFav))
        assertTrue(Repo.currentVod!!.url in Prefs.favs(ctx))
        d.click(R.id.btnTrailer)
        assertEquals("vnd.youtube:dQw4w9WgXcQ", shadowOf(d).nextStartedActivity.dataString)
        d.click(R.id.btnPlay)
        val play = shadowOf(d).nextStartedActivity
        // getBooleanExtra defaults to true here, so passing proves resume is set to false
        // explicitly.
        assertTrue(play.getBooleanExtra("vod", false)); assertEquals(false, play.getBooleanExtra("resume", true))
        // 90 000 ms of 600 000 saved makes a reopened Details show the resume button at 1:30.
        Prefs.setPos(ctx, Repo.currentVod!!.url, 90_000L, 600_000L)
        val again = details { }
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.btnResume).visibility)
        assertEquals("متابعة من 1:30", again.text(R.id.btnResume))
        again.click(R.id.btnResume)
        assertTrue(shadowOf(again).nextStartedActivity.getBooleanExtra("resume", false))
    }

    @Test fun seriesDetailsEpisodesSeasonsJumpAndPlay() {
        // Leaving touch mode lets rows take focus, which the epDown and epUp checks rely on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val d = details { Repo.currentVod = null; Repo.currentSeries = Repo.loadSeries(ctx).items.first { it.name == "Desert Lights" } }
        assertTrue(d.text(R.id.meta).contains("2 مواسم • 5 حلقة"))
        d.click(R.id.btnEpisodes)
        val eps = next(d) as EpisodesActivity
        val list = eps.findViewById<RecyclerView>(R.id.epList)
        // The first season lists three episodes; picking the second season row shows its two.
        assertEquals(3, list.adapter!!.itemCount)
        eps.findViewById<RecyclerView>(R.id.epSeasons).row(1).performClick()
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(eps.text(R.id.epSub).startsWith("الموسم 2"))
        eps.findViewById<RecyclerView>(R.id.epSeasons).row(0).performClick()
        // epDown moves focus to the last of the three rows, and epUp moves it back to the first.
        eps.click(R.id.epDown)
        assertTrue(list.row(2).hasFocus())
        eps.click(R.id.epUp)
        assertTrue(list.row(0).hasFocus())
        eps.findViewById<RecyclerView>(R.id.epSeasons).row(1).performClick()
        // Choosing the second episode of season 2 starts the player with index 1 and the series
        // id, and Repo.playlist names it with series, season and episode.
        list.row(1).performClick()
        val play = next(eps)
        assertEquals(1, play.intent.getIntExtra("index", -1))
        assertEquals("701", play.intent.getStringExtra("seriesId"))
        assertEquals("Desert Lights • S2 E2", Repo.playlist[1].name)
        // A new Episodes screen reopens on season 2 with the chosen episode's row focused.
        val again = start(EpisodesActivity::class.java)
        idle()
        assertTrue(again.text(R.id.epSub).startsWith("الموسم 2"))
        assertTrue(again.findViewById<RecyclerView>(R.id.epList).row(1).hasFocus())
    }
}
