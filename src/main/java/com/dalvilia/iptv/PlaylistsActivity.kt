/*
 * Shows each stored profile as a card built from Profiles data and rebuilds the cards on every
 * resume, adding a trailing add tile while fewer than three profiles exist. Refreshing a card
 * briefly makes that profile active and clears Repo. It then loads the live, movie and series
 * catalogs on a background thread through Bg.run, saves the counts and restores the previously
 * active profile. The busy flag lets only one refresh run at a time. A diagnostics run fills a
 * two-column results area, with the first three rows on the left and the rest on the right.
 */
package com.dalvilia.iptv

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * إدارة حتى 3 اشتراكات. كل بطاقة فيها الاسم + الحالة + ٣ عدّادات
 * + زر "استخدام" + زر "تحديث" (يعيد جلب كتالوج الاشتراك) + تعديل/حذف.
 */
class PlaylistsActivity : BaseActivity() {
    /**
     * Set when a refresh starts and cleared only in its Bg.run callback, so extra taps on any
     * card's update button are ignored until that refresh finishes.
     */
    private var busy = false
    private lateinit var cards: LinearLayout
    private lateinit var results: LinearLayout
    /**
     * Counts rows added since the last clearResults; row() uses this count to pick a column.
     */
    private val resultRows = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        cards = findViewById(R.id.plCards); results = findViewById(R.id.plResults)
        findViewById<View>(R.id.plAdd).setOnClickListener { addNew() }
        findViewById<View>(R.id.plTest).setOnClickListener { runTest() }
        // A launch with the boolean extra "test" set runs the diagnostics without a tap.
        if (intent.getBooleanExtra("test", false)) runTest()
    }

    /**
     * Rebuilding on resume shows changes made in SetupActivity or in the dialogs.
     */
    override fun onResume() { super.onResume(); render() }

    private fun addNew() {
        // Uses the same limit of three that render() uses to decide whether to show the add tile.
        if (Profiles.list(this).size >= 3) Toast.makeText(this, "الحد 3 اشتراكات، احذف واحد أول",
            Toast.LENGTH_SHORT).show()
        else startActivity(Intent(this, SetupActivity::class.java).putExtra("newProfile", true))
    }

    private fun render() {
        cards.removeAllViews()
        val profiles = Profiles.list(this)
        val active = Profiles.activeId(this)
        val inf = LayoutInflater.from(this)
        profiles.forEachIndexed { i, p ->
            val v = inf.inflate(R.layout.item_profile, cards, false)
            // The badge letter comes from the list position: index 0 gives 'A' and index 2 gives
            // 'C'.
            v.findViewById<TextView>(R.id.prBadge).text = ('A' + i).toString()
            v.findViewById<TextView>(R.id.prName).text = p.name
            val status = v.findViewById<TextView>(R.id.prStatus)
            status.text = when {
                p.id == active -> "● المستخدَم الآن"
                p.mode == "m3u" -> "رابط M3U"
                else -> p.server.removePrefix("http://").removePrefix("https://")
            }
            if (p.id == active) status.setTextColor(0xFF7EE2A0.toInt())
            // A null result means the profile was never refreshed; otherwise slots 0–2 hold the
            // live, movie and series counts and slot 3 holds a millisecond time that is passed to
            // Date.
            val c = Profiles.counts(this, p.id)
            stat(v.findViewById(R.id.prLive), c?.get(0), "قناة")
            stat(v.findViewById(R.id.prMovies), c?.get(1), "فيلم")
            stat(v.findViewById(R.id.prSeries), c?.get(2), "مسلسل")
            v.findViewById<TextView>(R.id.prUpdated).text =
                if (c == null) "ما تحدّث بعد — اضغط تحديث"
                else "آخر تحديث: " + SimpleDateFormat("yyyy/MM/dd h:mm a",
                    Locale("ar")).format(Date(c[3]))
            if (p.id == active) v.background = getDrawable(R.drawable.card_active)
            v.findViewById<View>(R.id.prUse).setOnClickListener { use(p, v) }
            v.findViewById<View>(R.id.prUpdate).setOnClickListener { update(p, v) }
            v.findViewById<View>(R.id.prEdit).setOnClickListener { edit(p) }
            v.findViewById<View>(R.id.prDel).setOnClickListener { confirmDelete(p, v) }
            cards.addView(v)
        }
        if (profiles.size < 3) {  // بطاقة إضافة اشتراك
            val add = TextView(this)
            add.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                marginStart = dp(8); marginEnd = dp(8)
            }
            add.minimumHeight = dp(150)
            add.gravity = Gravity.CENTER
            add.textSize = 18f; add.setTypeface(add.typeface, Typeface.BOLD)
            add.text = "+\nأضف اشتراك\nبالريموت أو من جوالك"
            add.setLineSpacing(dp(4).toFloat(), 1f)
            add.background = getDrawable(R.drawable.row_bg)
            add.isFocusable = true; add.isClickable = true
            add.setOnClickListener { addNew() }
            cards.addView(add)
        }
        // On TV remotes this focuses the first card's use button, or the add tile itself when no
        // profiles exist, since the tile has no prUse child.
        cards.getChildAt(0)?.let { (it.findViewById<View?>(R.id.prUse) ?: it) }?.requestFocus()
    }

    private fun stat(tv: TextView, count: Long?, label: String) {
        // A missing count shows a dash in place of a number.
        tv.text = (count?.let { fmt(it.toInt()) } ?: "—") + "  " + label
    }

    private fun use(p: Profile, card: View) {
        Profiles.activate(this, p.id)
        Toast.makeText(this, "تم التبديل إلى ${p.name} ✓", Toast.LENGTH_SHORT).show()
        // CLEAR_TOP plus finish() returns to HomeActivity so it can reload with the newly active
        // profile.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /** تحديث = إعادة جلب كتالوج هذا الاشتراك الآن وحفظ عدّاداته. */
    private fun update(p: Profile, card: View) {
        if (busy) return
        busy = true
        // Kept so the finally block can switch back after this profile's catalogs are loaded.
        val prev = Profiles.activeId(this)
        Profiles.activate(this, p.id)
        // Clearing after activation makes the loads fetch this profile's catalogs and not cached
        // data from the previous profile.
        Repo.clear()
        val status = card.findViewById<TextView>(R.id.prUpdated)
        status.text = "جاري التحديث… القنوات"
        Bg.run(this, {
            try {
                // A live-load failure is not caught here, so the run fails and setCounts is
                // skipped; movie and series failures count as 0 instead.
                val live = Repo.loadLive(this).items.size
                runOnUiThread { status.text = "جاري التحديث… الأفلام ✓ القنوات $live" }
                val m = try { Repo.loadMovies(this).items.size } catch (_: Exception) { 0 }
                runOnUiThread { status.text = "جاري التحديث… المسلسلات" }
                val s = try { Repo.loadSeries(this).items.size } catch (_: Exception) { 0 }
                Profiles.setCounts(this, p.id, live, m, s)
            } finally {
                // رجّع الاشتراك الفعّال السابق
                if (prev.isNotEmpty() && prev != p.id) { Profiles.activate(this, prev); Repo.clear() }
            }
        }) { r ->
            busy = false
            // Only the first line of the error text fits in the card's status line.
            r.onFailure { status.text = errorText(it).lineSequence().first() }
            if (r.isSuccess) {
                Toast.makeText(this, "تم تحديث ${p.name} ✓", Toast.LENGTH_SHORT).show()
                // Rebuilds every card so this one shows its new counts and time.
                render()
            }
        }
    }

    private fun edit(p: Profile) {
        AlertDialog.Builder(this)
            .setItems(arrayOf("تعديل البيانات", "إعادة التسمية")) { _, which ->
                if (which == 0) {              // البيانات ترجع للمعالج
                    // The profile is activated first so that SetupActivity opens with its data.
                    Profiles.activate(this, p.id)
                    startActivity(Intent(this, SetupActivity::class.java))
                } else {
                    val input = EditText(this).apply { setText(p.name) }
                    AlertDialog.Builder(this).setTitle("اسم الاشتراك").setView(input)
                        .setPositiveButton("حفظ") { _, _ ->
                            Profiles.rename(this, p.id, input.text.toString()); render()
                        }
                        .setNegativeButton("إلغاء", null).show()
                }
            }.show()
    }

    private fun confirmDelete(p: Profile, card: View) {
        AlertDialog.Builder(this)
            .setTitle("حذف ${p.name}؟")
            .setMessage("بتنحذف بيانات هذا الاشتراك من التطبيق.")
            .setPositiveButton("حذف") { _, _ -> Profiles.remove(this, p.id); render() }
            .setNegativeButton("إلغاء", null).show()
    }

    // ── صفوف نتائج الاختبار: عمودان ──────────
    private fun clearResults() { results.removeAllViews(); resultRows.clear() }

    private fun col(i: Int): LinearLayout {
        // Creates the two equal-width columns when they are missing; clearResults removes them, so
        // they are rebuilt after every clear.
        while (results.childCount < 2) {
            results.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
        }
        return results.getChildAt(i) as LinearLayout
    }

    /**
     * Converts dp to pixels; at density 2.0, dp(8) gives 16.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun row(icon: String, name: String, value: String, color: Int) {
        // Rows 0–2 go to the left column; the fourth row and later go to the right.
        val host = col(if (resultRows.size < 3) 0 else 1)
        val r = LayoutInflater.from(this).inflate(R.layout.item_result, host, false)
        resultRows.add(r)
        r.findViewById<TextView>(R.id.rsIcon).apply { text = icon; setTextColor(color) }
        r.findViewById<TextView>(R.id.rsName).text = name
        r.findViewById<TextView>(R.id.rsVal).apply { text = value; setTextColor(color) }
        host.addView(r)
    }

    private fun runTest() {
        clearResults()
        // This placeholder is removed by clearResults when the result arrives.
        row("…", "جاري الفحص", "", 0xFF8A93AD.toInt())
        Bg.run(this, { Diagnose.run(this) }) { r ->
            clearResults()
            // If Diagnose.run throws, a single failed item carrying the error text is shown.
            val items = r.getOrElse { listOf(Diagnose.Item(false, "الفحص", errorText(it))) }
            for (item in items) {
                // ok is checked before warn, so an item with both flags set shows green.
                val color = when {
                    item.ok -> 0xFF46D37E.toInt()
                    item.warn -> 0xFFF2C94C.toInt()
                    else -> 0xFFFF6B6F.toInt()
                }
                row(if (item.ok) "✓" else if (item.warn) "!" else "✕", item.name, item.value, color)
            }
        }
    }
}
