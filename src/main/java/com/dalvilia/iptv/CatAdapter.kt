/*
 * Shows CatItem rows in two view types. Header rows have only a label; normal rows have a label, a
 * count, a selected state and a focus zoom. The adapter holds the selected key: a click stores it,
 * redraws the list and then passes the key to the constructor callback. Both submit and select
 * redraw every row through notifyDataSetChanged.
 */
package com.dalvilia.iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Category column of Live and the grids; a click selects the row and reports its key. */
class CatAdapter(private val onClick: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<CatItem> = emptyList()
        private set
    var selected = ""
        private set

    fun submit(list: List<CatItem>) { items = list; notifyDataSetChanged() }

    fun select(key: String) { selected = key; notifyDataSetChanged() }

    override fun getItemCount() = items.size
    /**
     * Type 1 selects the header layout in onCreateViewHolder; type 0 selects the normal row.
     */
    override fun getItemViewType(position: Int) = if (items[position].header) 1 else 0

    override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(p.context)
            .inflate(if (t == 1) R.layout.item_cat_header else R.layout.item_cat, p, false)) {}

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
        val it = items[pos]
        h.itemView.findViewById<TextView>(R.id.name).text = it.label
        // Header rows get no count, selection state or listeners.
        if (it.header) return
        // A negative count leaves the count text empty; other counts go through fmt.
        h.itemView.findViewById<TextView>(R.id.count).text = if (it.count >= 0) fmt(it.count) else ""
        h.itemView.isSelected = it.key == selected
        h.itemView.setOnClickListener(ArgClickListener(this, 1, it))
        h.itemView.onFocusChangeListener = AdapterFocusListener(it, 0, this)
    }

    companion object {
        /**
         * Selection is updated before the callback, so the callback already sees the new selected
         * key.
         */
        @JvmStatic
        fun onItemClick(a: CatAdapter, item: CatItem, v: View) { a.select(item.key); a.onClick(item.key) }

        @JvmStatic
        fun onItemFocusChange(item: CatItem, a: CatAdapter, v: View, focused: Boolean) {
            // A focused row grows to 103% over 120 ms and returns to normal size when it loses
            // focus.
            v.animate().scaleX(if (focused) 1.03f else 1f).scaleY(if (focused) 1.03f else 1f).setDuration(120).start()
        }
    }
}
