/*
 * Shows season labels as selectable text rows and reports the chosen index through onSelect,
 * whether a row is clicked or gains DPAD focus. One index is selected at a time, and select
 * redraws the old and new rows before calling back.
 */
package com.dalvilia.iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeasonAdapter(private val onSelect: (Int) -> Unit) : RecyclerView.Adapter<SeasonAdapter.VH>() {

    var items: List<String> = emptyList()
        private set
    /**
     * submit leaves this index unchanged.
     */
    var selected = 0

    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): VH =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_season, p, false) as TextView)

    override fun onBindViewHolder(h: VH, pos: Int) {
        h.tv.text = "الموسم ${items[pos]}"
        h.tv.isSelected = pos == selected
        /**
         * bindingAdapterPosition is read when the event fires, so the index stays current after
         * rebinding. It is -1 for an unbound holder, which select ignores.
         */
        h.tv.setOnClickListener { select(h.bindingAdapterPosition) }
        // عند التركيز (DPAD) فعّل الموسم مباشرة
        h.tv.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && h.bindingAdapterPosition != selected) select(h.bindingAdapterPosition)
        }
    }

    private fun select(pos: Int) {
        if (pos < 0) return
        val old = selected; selected = pos
        notifyItemChanged(old); notifyItemChanged(pos); onSelect(pos)
    }

    override fun getItemCount() = items.size

    fun submit(l: List<String>) { items = l; notifyDataSetChanged() }

    companion object {
        @JvmStatic fun onItemClick(ad: SeasonAdapter, h: VH, v: View) = ad.select(h.bindingAdapterPosition)
        @JvmStatic fun onFocusChange(h: VH, ad: SeasonAdapter, v: View, has: Boolean) { h.tv.onFocusChangeListener?.onFocusChange(v, has) }
    }
}
