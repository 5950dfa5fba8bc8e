/*
 * Groups every live, movie and series category by a language code found in its name, and lets the
 * user hide whole languages or single categories. onCreate gathers per-category item counts in the
 * background, then fills langs and allCats, which the adapter and refreshInfo read. Hidden state
 * lives in Langs: each change writes there, then redraws tiles and the info text. Tiles are sorted
 * AR, EN, then other codes, with OTHER last.
 */
package com.dalvilia.iptv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LanguagesActivity : BaseActivity() {

    /**
     * cats is how many categories mapped to this code; items is the sum of their entry counts.
     */
    data class Lang(val code: String, val cats: Int, val items: Int)

    private lateinit var grid: RecyclerView
    /**
     * Both lists stay empty until the background load succeeds, so the buttons act on nothing
     * before then.
     */
    private var langs: List<Lang> = emptyList()
    private var allCats: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_languages)

        grid = findViewById(R.id.lgGrid)
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.itemAnimator = null
        // adapter is a property set up at construction, so it already exists here even though it
        // is declared below.
        grid.adapter = adapter

        val auto = findViewById<CheckBox>(R.id.lgAuto)
        auto.isChecked = Langs.autoHide(this)
        auto.setOnCheckedChangeListener { _, c -> Langs.setAutoHide(this, c) }

        findViewById<View>(R.id.lgArEn).setOnClickListener { this.hideAllExceptArEn(it) }
        findViewById<View>(R.id.lgHideAll).setOnClickListener { this.hideAllLanguages(it) }
        findViewById<View>(R.id.lgShowAll).setOnClickListener { this.showAllLanguages(it) }
        findViewById<View>(R.id.lgPick).setOnClickListener { pickCats() }

        val load = Loading(findViewById(android.R.id.content))
        load.show("جاري قراءة الأقسام…")
        Bg.run(this, {
            // كل الأقسام (حية + أفلام + مسلسلات) لاكتشاف اللغة من البادئة (DE| ، EN| …)
            val counts = mutableMapOf<String, Int>()
            // Live is loaded here, but movies and series count only if Repo already holds them. A
            // name found in several sections is summed: "DE| News" with 10 live and 5 movies gives
            // 15.
            val live = Repo.loadLive(this)
            for (c in live.cats) counts[c] = live.byCat[c]?.size ?: 0
            Repo.movies?.let { for (c in it.cats) counts[c] = (counts[c] ?: 0) + (it.byCat[c]?.size ?: 0) }
            Repo.series?.let { for (c in it.cats) counts[c] = (counts[c] ?: 0) + (it.byCat[c]?.size ?: 0) }
            counts
        }) { r ->
            r.onSuccess { counts ->
                load.hide()
                allCats = counts.keys.toList()
                val byLang = counts.entries.groupBy { Langs.detect(it.key) }
                Langs.noteLanguages(this, byLang.keys)
                // Example: DE categories with 10 and 5 entries give Lang("DE", 2, 15). The sort
                // ranks AR 0, EN 1, other codes 2 and OTHER 3, then breaks ties by items in
                // descending order through negation.
                langs = byLang.map { (code, list) -> Lang(code, list.size, list.sumOf { it.value }) }
                    .sortedWith(compareBy({ when (it.code) { "AR" -> 0; "EN" -> 1; "OTHER" -> 3; else -> 2 } },
                        { -it.items }))
                adapter.notifyDataSetChanged()
                refreshInfo()
                // Posted so focus is requested after layout has created the child views.
                grid.post { focusFirstGridItem() }
            }
            r.onFailure { e -> load.error(errorText(e)) }
        }
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = LangHolder(
            LayoutInflater.from(p.context).inflate(R.layout.item_lang, p, false))
        override fun getItemCount() = langs.size
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val l = langs[position]
            val v = h.itemView
            // The hidden set is read again on every bind, so each tile shows the stored state.
            val hidden = Langs.hiddenLangs(this@LanguagesActivity).contains(l.code)
            v.findViewById<TextView>(R.id.lgCode).text = if (l.code == "OTHER") "—" else l.code
            v.findViewById<TextView>(R.id.lgName).text = Langs.name(l.code)
            v.findViewById<TextView>(R.id.lgCount).text =
                "${l.cats} قسم • ${fmt(l.items)} قناة"
            val st = v.findViewById<TextView>(R.id.lgState)
            st.text = if (hidden) "مخفية" else "ظاهرة"
            st.setTextColor(if (hidden) 0xFFFF6B6F.toInt() else 0xFF46D37E.toInt())
            v.alpha = if (hidden) 0.65f else 1f
            v.setOnClickListener {
                // This is a toggle: remove returns false when the code was absent, so it is added
                // instead, and the whole set is written back.
                val set = Langs.hiddenLangs(this@LanguagesActivity)
                if (!set.remove(l.code)) set.add(l.code)
                Langs.setHiddenLangs(this@LanguagesActivity, set)
                // bindingAdapterPosition is read at click time, not the position captured at bind
                // time.
                notifyItemChanged(h.bindingAdapterPosition)
                refreshInfo()
            }
        }
    }

    /** عداد الأقسام انلي راح تختفي فعلياً (لغات مخفية + مخفية يدوياً). */
    private fun refreshInfo() {
        val hl = Langs.hiddenLangs(this)
        val hc = Langs.hiddenCats(this)
        // A category counts if its language or its own name is hidden.
        val hiddenCats = allCats.count { Langs.isHidden(it, hl, hc) }
        findViewById<TextView>(R.id.lgInfo).text =
            "اكتشفنا ${langs.size} لغة في اشتراكك من أسماء الأقسام (مثل DE| و SE:). " +
                "المخفي حالياً: $hiddenCats قسم من ${allCats.size}. " +
                "المخفي ما يطلع في القوائم ولا البحث."
        findViewById<TextView>(R.id.lgCats).text =
            if (hc.isEmpty()) "ما فيه أقسام مخفية يدوياً"
            else "مخفي يدوياً: " + hc.joinToString("  •  ")
    }

    private fun pickCats() {
        // Does nothing before the load completes or when no categories exist.
        if (allCats.isEmpty()) return
        val set = Langs.hiddenCats(this)
        val names = allCats.toTypedArray()
        // Pre-checks the boxes from the current manual set; checks is changed in place, and Cancel
        // discards it.
        val checks = BooleanArray(names.size) { set.contains(names[it]) }
        AlertDialog.Builder(this)
            .setTitle("اختر الأقسام اللي تبي تخفيها")
            .setMultiChoiceItems(names, checks) { _, i, c -> checks[i] = c }
            .setPositiveButton("حفظ") { _, _ ->
                val chosen = names.filterIndexed { i, _ -> checks[i] }
                // Replaces the picker's names only: a stored name not in allCats (a movie or
                // series category not loaded yet) stays hidden.
                Langs.setHiddenCats(this, set - names.toSet() + chosen)
                refreshInfo()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun hideAllExceptArEn(v: View) {
        // Replaces the hidden set instead of adding to it, leaving only AR, EN and OTHER visible.
        setHidden(
            langs.map { it.code }.filter { it !in arrayOf("AR", "EN", "OTHER") }.toSet()
        )
    }

    private fun hideAllLanguages(v: View) {
        // إخفاء كل اللغات (عدا OTHER) — تقدر ترجع تظهر أي لغة من الشبكة.
        setHidden(langs.map { it.code }.filter { it != "OTHER" }.toSet())
    }

    private fun showAllLanguages(v: View) {
        setHidden(emptySet())
        // Unlike the other bulk actions, this also clears the manually hidden categories.
        Langs.setHiddenCats(this, emptySet())
        refreshInfo()
    }

    /**
     * All bulk actions come through here: store the set, rebind every tile, then refresh the info
     * text.
     */
    private fun setHidden(codes: Set<String>) {
        Langs.setHiddenLangs(this, codes)
        adapter.notifyDataSetChanged()
        refreshInfo()
    }

    private fun focusFirstGridItem() {
        // Returns null, and so does nothing, when the grid has no attached children.
        grid.getChildAt(0)?.requestFocus()
    }
}
