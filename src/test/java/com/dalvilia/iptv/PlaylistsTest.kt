/*
 * Tests the subscriptions screen. It adds profiles through SetupActivity up to the limit, updates
 * card counts from the stub provider, and renames, uses and deletes a card. It also runs the
 * diagnostics mode opened with the test extra. card() looks up plCards by index on each call, so
 * the lookups follow the list after it is rebuilt.
 */
package com.dalvilia.iptv

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {
    private lateinit var pl: PlaylistsActivity
    private fun card(i: Int) = pl.findViewById<LinearLayout>(R.id.plCards).getChildAt(i)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Opens Setup from the add button and saves user as both the user name and the password
     * against the stub provider.
     */
    private fun addProfile(user: String) {
        pl.click(R.id.plAdd)
        val setup = next(pl) as SetupActivity
        setup.findViewById<EditText>(R.id.server).setText(Provider.url)
        setup.findViewById<EditText>(R.id.user).setText(user)
        setup.findViewById<EditText>(R.id.pass).setText(user)
        setup.click(R.id.save)
    }

    @Test fun addUpToLimitUpdateRenameUseAndDelete() {
        login()
        pl = start(PlaylistsActivity::class.java)
        addProfile("old"); addProfile("demo")
        // login() already created the first profile, so two adds give three.
        assertEquals(3, Profiles.list(ctx).size)
        pl.click(R.id.plAdd)
        // A fourth add is refused with a toast, and no screen is started.
        assertEquals("الحد 3 اشتراكات، احذف واحد أول", ShadowToast.getTextOfLatestToast())
        // Restarts the screen so it shows cards for all three saved profiles.
        pl = start(PlaylistsActivity::class.java)
        assertEquals(3, pl.findViewById<LinearLayout>(R.id.plCards).childCount)

        card(0).findViewById<View>(R.id.prUpdate).performClick()
        // Card 0 is the demo account from login(); after updating it reports five live channels
        // and three movies.
        waitFor("update") { card(0).text(R.id.prLive).startsWith("5") }
        assertTrue(card(0).text(R.id.prMovies).startsWith("3"))
        card(1).findViewById<View>(R.id.prUpdate).performClick()
        // The old account is expired on the stub, and that message replaces the card's updated
        // line.
        waitFor("expired") { card(1).text(R.id.prUpdated) == "الاشتراك منتهي. جدد اشتراكك من المزود" }

        card(1).findViewById<View>(R.id.prEdit).performClick()
        // Row 1 of the edit menu opens a rename dialog that holds exactly one text field.
        dialog().listView.performItemClick(null, 1, 1)
        val rename = dialog()
        rename.window!!.decorView.views().filterIsInstance<EditText>().single().setText("Old account")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Old account", card(1).text(R.id.prName))

        card(1).findViewById<View>(R.id.prUse).performClick()
        assertEquals("old", Prefs.user(ctx))
        assertEquals(HomeActivity::class.java.name, shadowOf(pl).nextStartedActivity.component!!.className)

        card(1).findViewById<View>(R.id.prDel).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Deleting the old card leaves the two demo profiles, and the active user falls back to
        // demo.
        assertEquals(listOf("demo", "demo"), Profiles.list(ctx).map { it.user })
        assertEquals("demo", Prefs.user(ctx))
    }

    @Test fun diagnosticsReportServerAccountAndDevices() {
        login()
        pl = start(PlaylistsActivity::class.java, Intent(ctx, PlaylistsActivity::class.java).putExtra("test", true))
        val results = pl.findViewById<LinearLayout>(R.id.plResults)
        // Polls until no result row still shows the in-progress text.
        waitFor("diagnostics") { results.texts().none { it == "جاري الفحص" } }
        val text = results.texts()
        assertTrue(text.contains("صحيحة • الاشتراك فعّال"))
        assertTrue(text.contains("0 من 2"))
        assertTrue(text.contains("سرعة التحميل من السيرفر"))
    }
}
