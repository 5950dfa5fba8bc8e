/*
 * Checks that hiding languages and categories on the languages screen lowers the live channel
 * count. The test hides one category, toggles a language button, picks a category in a dialog,
 * then shows all again. After each step it checks the stored hidden sets and the count.
 */
package com.dalvilia.iptv

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LanguagesTest {
    /**
     * Starts a new LiveActivity on every call, so each count reflects the current hidden settings.
     * It keeps only the digits of the count label, so words around the number are ignored.
     */
    private fun liveCount(): Int {
        val live = start(LiveActivity::class.java)
        val list = live.findViewById<RecyclerView>(R.id.list)
        waitFor("channels") { list.adapter!!.itemCount > 0 }
        return live.text(R.id.count).filter { it.isDigit() }.toInt()
    }

    @Test fun hiddenLanguagesAndCategoriesLeaveLive() {
        login()
        Langs.setHiddenCats(ctx, setOf("Drama"))
        val lg = start(LanguagesActivity::class.java)
        val grid = lg.findViewById<RecyclerView>(R.id.lgGrid)
        // The grid loads off the main thread, so the test polls until all three entries are
        // present.
        waitFor("languages") { grid.adapter!!.itemCount == 3 }
        lg.click(R.id.lgArEn)
        assertEquals(setOf("DE"), Langs.hiddenLangs(ctx))
        assertTrue(lg.text(R.id.lgInfo).contains("1 قسم من 3"))
        // Out of the full five channels (see the last check), hiding DE together with Drama leaves
        // four.
        assertEquals(4, liveCount())
        lg.click(R.id.lgPick)
        val pick = ShadowDialog.getLatestDialog() as AlertDialog
        pick.listView.performItemClick(pick.listView, 0, 0)
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Confirming row 0 adds EN| News to the hidden set, and the earlier Drama stays in it.
        assertEquals(setOf("EN| News", "Drama"), Langs.hiddenCats(ctx))
        assertEquals(2, liveCount())
        // Show all restores the full count of five.
        lg.click(R.id.lgShowAll)
        assertEquals(5, liveCount())
    }
}
