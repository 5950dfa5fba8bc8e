/*
 * Follows a fresh install from Home through Welcome and Setup, saving the demo login against the
 * stub provider. It then reopens Home and taps the live tile to reach LiveActivity with its five
 * channels. next() starts each screen from the intent the previous one launched, so the path fails
 * if any screen launches nothing.
 */
package com.dalvilia.iptv

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: Home sends a new user to Welcome, then Setup; the saved login opens Live. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun newUserWalksWelcomeSetupAndWatchesLive() {
        val home = start(HomeActivity::class.java)
        val welcome = next(home) as WelcomeActivity
        welcome.click(R.id.wGo)
        val setup = next(welcome) as SetupActivity
        setup.findViewById<EditText>(R.id.server).setText(Provider.url)
        setup.findViewById<EditText>(R.id.user).setText("demo")
        setup.findViewById<EditText>(R.id.pass).setText("demo")
        setup.click(R.id.save)
        assertTrue(setup.isFinishing)
        assertTrue(Prefs.isConfigured(ctx))
        // A new Home now has the saved login, and it reaches Live only through the tile click.
        val live = start(HomeActivity::class.java).let { it.click(R.id.tLive); next(it) } as LiveActivity
        val list = live.findViewById<RecyclerView>(R.id.list)
        // The adapter can still be null before loading finishes, so the poll treats a null adapter
        // as zero rows.
        waitFor("channels") { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(5, list.adapter!!.itemCount)
    }
}
