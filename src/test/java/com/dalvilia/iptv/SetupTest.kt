/*
 * Tests the ways SetupActivity takes a login: the M3U tab, refusal of empty fields, a shared note
 * link fetched from the stub provider, and a phone page that receives text by POST. Each test
 * marks the welcome screen as seen and opens a fresh Setup. Results arrive from background work,
 * so the checks poll the latest toast or the fields with waitFor.
 */
package com.dalvilia.iptv

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private lateinit var setup: SetupActivity
    private fun field(id: Int) = setup.findViewById<EditText>(id)

    @Before fun open() { Prefs.setWelcomeSeen(ctx, true); setup = start(SetupActivity::class.java) }

    @Test fun m3uTabSavesPlaylistThatRepoReads() {
        setup.click(R.id.tabM)
        // The stub serves the demo playlist at this path.
        field(R.id.m3u).setText("${Provider.url}/playlist/demo/demo.m3u")
        setup.click(R.id.save)
        assertEquals("m3u", Prefs.mode(ctx))
        // Once the mode is m3u, Repo reads live channels, movies and series all from this one
        // playlist.
        assertEquals(5, Repo.loadLive(ctx).items.size)
        assertEquals(listOf("Harbor Run", "Iron Coast", "Silent Valley"), Repo.loadMovies(ctx).items.map { it.name })
        val desert = Repo.loadSeries(ctx).items.first { it.name == "Desert Lights" }
        // seriesDetails groups episodes under season keys, in order.
        assertEquals(listOf("1", "2"), Repo.seriesDetails(ctx, desert).seasons.keys.toList())
    }

    @Test fun emptyFieldsAreRefused() {
        setup.click(R.id.save)
        // The Xtream tab is the default, so an empty save first shows the server message, then the
        // M3U tab shows its own message.
        assertEquals("اكتب رابط السيرفر واسم المستخدم", ShadowToast.getTextOfLatestToast())
        setup.click(R.id.tabM); setup.click(R.id.save)
        assertEquals("اكتب رابط قائمة M3U", ShadowToast.getTextOfLatestToast())
        // A refused save neither stores settings nor closes the screen.
        assertFalse(Prefs.isConfigured(ctx)); assertFalse(setup.isFinishing)
    }

    @Test fun sharedNoteLinkFillsLogin() {
        setup.click(R.id.btnLink)
        setup.click(R.id.linkGo)
        // An empty link gives a toast straight away, so no waitFor is needed.
        assertEquals("اكتب الرابط أول", ShadowToast.getTextOfLatestToast())
        fun note(name: String, toast: String) {
            field(R.id.linkInput).setText("${Provider.url}/note/$name"); setup.click(R.id.linkGo)
            waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
        }
        // Three stub notes give three outcomes: a note without credentials, a note the server
        // cannot open, and a note holding a playlist link.
        note("groceries", "فتحت الرابط بس ما لقيت فيه بيانات اشتراك")
        note("nobody", "تعذر فتح الرابط. تأكد إنه عام (مشارك للجميع)")
        note("playlist", "تم تعبئة البيانات تلقائياً ✓ راجعها واضغط دخول")
        // The playlist note fills the M3U field with the stub's demo playlist url.
        assertEquals("${Provider.url}/playlist/demo/demo.m3u", field(R.id.m3u).text.toString())
        setup.click(R.id.btnLink)
        field(R.id.linkInput).setText("${Provider.url}/note/family")
        setup.click(R.id.linkGo)
        // The family note holds an Xtream login that fills the server, user and password fields.
        waitFor("note") { field(R.id.user).text.toString() == "demo" }
        assertEquals(Provider.url, field(R.id.server).text.toString())
        assertEquals("demo", field(R.id.pass).text.toString())
    }

    @Test fun phoneMessageFillsLoginAndUnusableOneWarns() {
        setup.click(R.id.btnPhone)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog shows the address the phone should post its text to.
        val url = dialog.findViewById<TextView>(R.id.phoneUrl).text.toString()
        // The POST reply itself carries the warning or check mark, and the dialog status updates
        // on the main thread afterwards.
        assertTrue(post(url, "hello there").contains("⚠️"))
        waitFor("warning") { dialog.findViewById<TextView>(R.id.phoneStatus).text.startsWith("⚠️") }
        assertTrue(post(url, "Server: ${Provider.url}\nUsername: sam\nPassword: 42x").contains("✓"))
        waitFor("fill") { field(R.id.user).text.toString() == "sam" }
        assertEquals("42x", field(R.id.pass).text.toString())
        // A usable message fills the fields and closes the dialog.
        assertFalse(dialog.isShowing)
    }

    /**
     * Sends the text as a single form-encoded field named text and returns the reply body as a
     * string.
     */
    private fun post(url: String, text: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(("text=" + URLEncoder.encode(text, "UTF-8")).toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }
}
