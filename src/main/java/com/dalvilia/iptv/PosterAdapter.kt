/*
 * Shows a list of PosterItem values in a RecyclerView, either as poster cards or as list rows,
 * depending on listMode. The adapter reports listMode as the view type, so each mode inflates its
 * own layout. A focus animation is attached once when each holder is created. Each bind then fills
 * the title, subtitle, rating, favourite mark, progress bar and image, and sends clicks to onClick
 * with the item's current position.
 */
package com.dalvilia.iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/** Adapter de posters con meta (subtítulo y puntuación). */
class PosterAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<PosterAdapter.VH>() {
    /**
     * Only submit replaces the list, and it redraws every row.
     */
    var items: List<PosterItem> = emptyList()
        private set
    /**
     * Matched against PosterItem.key on each bind, so assigning a new set shows up only once rows
     * are bound again.
     */
    var favs: Set<String> = emptySet()

    // modo lista: usa item_vod_row en lugar de item_poster
    var listMode = false

    fun submit(l: List<PosterItem>) {
        items = l; notifyDataSetChanged()
    }

    /**
     * A listMode change takes effect on the next rebind, for example after submit.
     */
    override fun getItemViewType(position: Int): Int = if (listMode) 1 else 0

    override fun onCreateViewHolder(p: ViewGroup, vt: Int): VH {
        val v = LayoutInflater.from(p.context).inflate(if (vt == 1) R.layout.item_vod_row else R.layout.item_poster, p, false)
        val vh = VH(v)
        // escala de foco: en modo grilla además cambia el color del título
        if (vt == 0) vh.card.focusScale(1.08f) { f -> vh.title.setTextColor(if (f) 0xFFFFFFFF.toInt() else 0xFFE6E9F2.toInt()) }
        else vh.card.focusScale(1.02f)
        return vh
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = items[position]
        h.title.text = item.title
        h.sub?.text = item.sub
        // A recycled holder keeps its old colour, and the focus callback fires only when focus
        // changes, so the colour is set again from the current focus state.
        if (!listMode) h.title.setTextColor(if (h.card.hasFocus()) 0xFFFFFFFF.toInt() else 0xFFE6E9F2.toInt())
        // Example: "8.4" shows "★ 8.4/10", "85" shows "★ 85", "N/A" shows "★ N/A", and a blank
        // rating is hidden.
        h.rating.visibility = if (item.rating.isBlank()) View.GONE else View.VISIBLE
        // si la puntuación es numérica y no pasa de 10 se muestra como "x.x/10"
        h.rating.text = item.rating.toDoubleOrNull()?.let { if (it <= 10) "★ %.1f/10".format(Locale.US, it) else "★ ${item.rating}" } ?: "★ ${item.rating}"
        h.fav.visibility = if (item.key in favs) View.VISIBLE else View.GONE
        // barra de progreso si hay progreso
        h.progress.visibility = if (item.progress > 0) View.VISIBLE else View.GONE
        h.progress.progress = item.progress
        Img.load(h.img, item.image)
        // The position is read when the click happens, not when the row is bound.
        h.card.setOnClickListener { onClick(h.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size

    /**
     * Both layouts must contain every id below except sub.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val sub: TextView? = v.findViewById(R.id.sub) // puede faltar en el layout
        val card: View = v.findViewById(R.id.card)
        val img: ImageView = v.findViewById(R.id.img)
        val rating: TextView = v.findViewById(R.id.rating)
        val title: TextView = v.findViewById(R.id.title)
        val fav: View = v.findViewById(R.id.fav)
        val progress: ProgressBar = v.findViewById(R.id.progress)
    }

    companion object {
        @JvmStatic fun dispatchClick(ad: PosterAdapter, h: VH, v: View) = ad.onClick(h.bindingAdapterPosition)
    }
}
