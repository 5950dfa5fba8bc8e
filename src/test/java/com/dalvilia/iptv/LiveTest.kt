/*
 * Exercises LiveActivity against the stub provider. It covers the category list, filtering by
 * category, brand and search, the focus preview with its EPG, recent and favourite channels, view
 * mode, top-bar navigation and launching the player. Before each test, open() logs in with the
 * demo account and waits until the channel list has rows. This means live, cats and list are set
 * and populated before any test body runs.
 */
package com.dalvilia.iptv

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private lateinit var live: LiveActivity
    private lateinit var cats: RecyclerView
    private lateinit var list: RecyclerView
    /**
     * Read again on every access, so after a pick or a search it shows the adapter's current
     * items.
     */
    private val names get() = (list.adapter as ChannelAdapter).items.map { it.name }

    @Before fun open() {
        login()
        live = start(LiveActivity::class.java)
        cats = live.findViewById(R.id.cats); list = live.findViewById(R.id.list)
        waitFor("channels") { list.adapter!!.itemCount > 0 }
    }

    @Test fun categoriesSportsBrandsAndSearch() {
        val keys = (cats.adapter as CatAdapter).items.map { it.key }
        // Category keys mix the fixed constants with prefixed keys: brand: plus a brand name, and
        // cat: plus the raw group title.
        assertTrue(keys.containsAll(listOf(LiveActivity.FAV, LiveActivity.RECENT, LiveActivity.SPORTS, "brand:beIN", "cat:EN| News")))
        cats.pick(LiveActivity.SPORTS)
        assertEquals(listOf("beIN Sports 1", "beIN Sports 2"), names)
        cats.pick("brand:beIN")
        assertEquals(listOf("beIN Sports 1", "beIN Sports 2"), names)
        cats.pick("cat:EN| News")
        assertEquals(listOf("Sky News HD", "Al Jazeera"), names)
        // No click or idle follows setText, so the filter runs as soon as the text changes.
        // Lower-case cartoon matching Cartoon Time shows the search ignores case.
        live.findViewById<EditText>(R.id.search).setText("cartoon")
        assertEquals(listOf("Cartoon Time"), names)
    }

    @Test fun focusShowsPreviewNameAndEpg() {
        list.row(0).requestFocus()
        assertEquals("Sky News HD", live.text(R.id.pName))
        val epg = live.findViewById<LinearLayout>(R.id.epgList)
        // EPG rows load in the background; either four or five rows are accepted before the first
        // title is read.
        waitFor("epg") { epg.childCount == 5 || epg.childCount == 4 }
        assertEquals("Morning Bulletin", epg.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        // Advances the main looper clock by 700 ms so the delayed preview playback has started
        // before the player is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        val preview = live.findViewById<androidx.media3.ui.PlayerView>(R.id.preview).player!!
        assertEquals((list.adapter as ChannelAdapter).items[0].url, preview.currentMediaItem!!.localConfiguration!!.uri.toString())
        val box = live.findViewById<android.view.View>(R.id.previewBox)
        // Height is derived from width by the fixed ratio and truncated. For example, a width of
        // 1778 gives 1778 / 1.7778 = 1000.1, so the height is 1000.
        assertEquals((box.width / 1.7778f).toInt(), box.height)
    }

    @Test fun recentChannelsOpenFirst() {
        // Marks the fourth loaded channel as recent, so a newly started activity opens on the
        // RECENT category showing only that channel.
        Prefs.addRecent(ctx, Repo.live!!.items[3].url)
        val again = start(LiveActivity::class.java)
        val rows = again.findViewById<RecyclerView>(R.id.list)
        waitFor("channels") { rows.adapter!!.itemCount > 0 }
        assertEquals(LiveActivity.RECENT, (again.findViewById<RecyclerView>(R.id.cats).adapter as CatAdapter).selected)
        assertEquals(listOf("beIN Sports 2"), (rows.adapter as ChannelAdapter).items.map { it.name })
    }

    @Test fun topBarMarksLiveAndOpensMovies() {
        assertTrue(live.findViewById<android.view.View>(R.id.navLive).isSelected)
        live.click(R.id.navMovies)
        assertEquals("movies", shadowOf(live).nextStartedActivity.getStringExtra("type"))
        assertTrue(live.isFinishing)
    }

    @Test fun longClickTogglesFavouriteAndViewModeCycles() {
        // A long press adds row 2's url to the favourites. The FAV category then lists just that
        // channel.
        list.row(2).performLongClick()
        assertEquals(setOf((list.adapter as ChannelAdapter).items[2].url), Prefs.favs(ctx))
        cats.pick(LiveActivity.FAV)
        assertEquals(listOf("beIN Sports 1"), names)
        // One click on the view button moves the stored mode to grid and swaps in a
        // GridLayoutManager.
        live.click(R.id.viewBtn)
        assertEquals("grid", Prefs.liveView(ctx))
        assertTrue(list.layoutManager is GridLayoutManager)
    }

    @Test fun clickPlaysChannelFromList() {
        list.row(1).performClick()
        val i = shadowOf(live).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        // The index extra is the clicked row position. Repo.playlist is filled with all five
        // loaded channels before the player starts.
        assertEquals(1, i.getIntExtra("index", -1))
        assertEquals(5, Repo.playlist.size)
    }
}
