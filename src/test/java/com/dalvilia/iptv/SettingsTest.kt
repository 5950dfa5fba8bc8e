/*
 * Checks the settings screen. Each entry launches its target activity, and the quality dialog
 * toggles its options and reopens after every choice. The appearance screen stores a theme and a
 * per-scope font, and both take effect in activities created afterwards.
 */
package com.dalvilia.iptv

import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test fun eachEntryOpensItsScreen() {
        val s = start(SettingsActivity::class.java)
        // The version label ends with the version name after a space.
        assertTrue(s.text(R.id.setVer).endsWith(" 1.0"))
        val targets = mapOf(R.id.hSubs to PlaylistsActivity::class.java, R.id.hLook to AppearanceActivity::class.java,
            R.id.hLangs to LanguagesActivity::class.java, R.id.hDisplay to SetupActivity::class.java,
            R.id.hTest to PlaylistsActivity::class.java, R.id.hTour to WelcomeActivity::class.java)
        // nextStartedActivity removes the intent it returns, so each click is checked against its
        // own target. Only hTest passes test=true.
        for ((id, cls) in targets) {
            s.click(id)
            val i = shadowOf(s).nextStartedActivity
            assertEquals(cls.name, i.component!!.className)
            assertEquals(id == R.id.hTest, i.getBooleanExtra("test", false))
        }
    }

    @Test fun qualityDialogCyclesAndKeepsEnhanceAndTunnelApart() {
        val s = start(SettingsActivity::class.java)
        fun choose(i: Int) { s.click(R.id.hQuality); (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong()); idle() }
        // Item 0 cycles the afr value: off becomes all, then all becomes off again.
        choose(0); assertEquals("all", Prefs.afr(ctx))
        choose(0); assertEquals("off", Prefs.afr(ctx))
        // Enhance and tunnel are kept apart: turning one on clears the other.
        choose(3); assertTrue(Prefs.enhance(ctx))
        choose(1); assertTrue(Prefs.tunnel(ctx)); assertFalse(Prefs.enhance(ctx))
        choose(3); assertFalse(Prefs.tunnel(ctx))
        // Item 2 toggles the big buffer, and after this one choice it reads off.
        choose(2); assertFalse(Prefs.bigBuffer(ctx))
        // The dialog is shown again after each pick, and its labels reflect the updated values.
        val reopened = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(reopened.isShowing)
        assertEquals("تخزين مؤقت كبير (يقلل التقطيع): متوقف", reopened.listView.adapter.getItem(2))
    }

    @Test fun appearanceSavesThemeAndScopeFontAndApplies() {
        val ctl = Robolectric.buildActivity(AppearanceActivity::class.java).setup()
        val a = ctl.get()
        fun pick(box: Int, i: Int) { a.findViewById<LinearLayout>(box).getChildAt(i).performClick() }
        // Child views in each box are indexed in the same order as the matching Prefs key lists.
        pick(R.id.apThemes, Prefs.themeKeys.indexOf("blue"))
        pick(R.id.apScopes, Prefs.scopes.indexOf("live"))
        pick(R.id.apFonts, Prefs.fontKeys.indexOf("cairo"))
        // After the font pick, the row at index 6 is marked chosen with a leading check.
        assertTrue((a.findViewById<LinearLayout>(R.id.apFonts).getChildAt(6) as TextView).text.startsWith("✓"))
        // Nothing is stored until save is clicked. The font then applies to the live scope only,
        // and home keeps plex.
        a.click(R.id.apSave)
        assertEquals("blue", Prefs.theme(ctx))
        assertEquals("cairo", Prefs.fontFor(ctx, "live"))
        assertEquals("plex", Prefs.fontFor(ctx, "home"))
        // recreate() rebuilds the activity, so the saved theme's accent colour is resolved from
        // the new theme.
        val accent = TypedValue().also { ctl.recreate().get().theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, it, true) }
        assertEquals(0xFF4DA3FF.toInt(), accent.data)
        val live = start(LiveActivity::class.java)
        // A new LiveActivity resolves fontFamily to the cairo font, which shows the live scope
        // font is applied to its theme.
        val font = TypedValue().also { live.theme.resolveAttribute(android.R.attr.fontFamily, it, true) }
        assertEquals(R.font.fam_cairo, font.resourceId)
    }
}
