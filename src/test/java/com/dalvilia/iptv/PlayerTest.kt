/*
 * Drives PlayerActivity with intents built by player(), reading what ExoPlayer plays through the
 * playing extension and sending key presses directly to onKeyDown. One test walks channel
 * switching by d-pad, by digit and by the list dialog, then the favourite and resize actions. The
 * other plays a short movie to its end and checks the resume position, the audio choice and the
 * enhance filter. Repo.playlist must be set before player() starts the activity, because the index
 * and vod extras refer to it.
 */
package com.dalvilia.iptv

import android.content.Intent
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.KeyEvent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Before fun account() = login()

    private fun player(extras: Intent.() -> Unit) =
        start(PlayerActivity::class.java, Intent(ctx, PlayerActivity::class.java).apply(extras))
    /**
     * Each !! throws if no player or media item is attached, which fails the test rather than
     * comparing nulls.
     */
    private val PlayerActivity.playing get() = findViewById<PlayerView>(R.id.player).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * Calls onKeyDown directly, bypassing view dispatch, so only the activity's own key handling
     * is tested.
     */
    private fun PlayerActivity.key(code: Int) { onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)) }

    @Test fun channelPlaysAndSwitchesByKeysNumberAndList() {
        Repo.playlist = Repo.loadLive(ctx).items
        val p = player { putExtra("index", 1) }
        assertEquals(Repo.playlist[1].url, p.playing)
        assertEquals("2. Al Jazeera", p.text(R.id.infoName))
        assertEquals(Repo.playlist[1].url, Prefs.lastUrl(ctx))
        // Up moves to the next index and down to the previous one, so two downs from index 2 land
        // on index 0.
        p.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(Repo.playlist[2].url, p.playing)
        p.key(KeyEvent.KEYCODE_DPAD_DOWN); p.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(Repo.playlist[0].url, p.playing)
        // Digits are 1-based channel numbers, so key 5 selects index 4. The 1600 ms clock advance
        // lets the pending number entry fire.
        p.key(KeyEvent.KEYCODE_5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(Repo.playlist[4].url, p.playing)
        // Recent urls are kept newest first: index 4, then index 0, which played just before it.
        assertEquals(listOf(Repo.playlist[4].url, Repo.playlist[0].url), Prefs.recent(ctx).take(2))
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.actionBar).visibility)
        p.click(R.id.aList)
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        list.listView.performItemClick(null, 3, 3)
        assertEquals(Repo.playlist[3].url, p.playing)
        p.click(R.id.aFav)
        assertEquals(setOf(Repo.playlist[3].url), Prefs.favs(ctx))
        p.click(R.id.aRatio)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, p.findViewById<PlayerView>(R.id.player).resizeMode)
    }

    @Test fun moviePlaysToItsEndAndEnhanceRestartsIt() {
        val v = Repo.loadMovies(ctx).items.first()
        Repo.playlist = listOf(Channel(v.name, v.url, v.poster, v.group))
        // A saved position of 500 out of 1000 ms is stored with resume set. Once playback reaches
        // its end, the saved position is reset to 0.
        Prefs.setPos(ctx, v.url, 500L, 1000L)
        val p = player { putExtra("vod", true); putExtra("resume", true) }
        assertEquals(v.url, p.playing)
        val exo = p.findViewById<PlayerView>(R.id.player).player!!
        // A tick of 20 advances the looper clock 20 ms on each poll, so playback can progress to
        // the end.
        waitFor("end of movie", tick = 20) { exo.playbackState == Player.STATE_ENDED }
        assertEquals(1000L, exo.duration)
        assertEquals(0L, Prefs.pos(ctx, v.url))
        p.click(R.id.aAudio)
        val audio = ShadowDialog.getLatestDialog() as AlertDialog
        audio.listView.performItemClick(null, 0, 0)
        assertEquals(audio.listView.adapter.getItem(0), Prefs.audioFor(ctx, v.url))
        assertEquals(v.group, p.text(R.id.infoBadge))
        // With a single-item playlist, up keeps playing the same url.
        p.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(v.url, p.playing)
        // Reads the surface view's private layer paint by reflection; null means no colour filter
        // is applied.
        fun videoPaint() = ReflectionHelpers.getField<Paint?>(p.findViewById<PlayerView>(R.id.player).videoSurfaceView, "mLayerPaint")
        assertNull(videoPaint())
        // Enhance stores the preference, keeps the same item playing and sets a colour matrix
        // filter on the video. A second click removes the filter.
        p.click(R.id.aEnhance)
        assertTrue(Prefs.enhance(ctx))
        assertEquals(v.url, p.playing)
        assertTrue(videoPaint()!!.colorFilter is ColorMatrixColorFilter)
        p.click(R.id.aEnhance)
        assertNull(videoPaint())
    }
}
