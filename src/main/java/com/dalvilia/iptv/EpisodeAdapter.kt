/*
 * Binds a list of Episode values into inflated episode cards. submit replaces the whole list and
 * redraws it. Each bind fills the number, title and image, and marks the row whose url equals
 * lastUrl by swapping its duration text and colour. Clicks report the holder's adapter position to
 * the onClick callback given to the constructor.
 */
package com.dalvilia.iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<EpisodeAdapter.VH>() {

    /**
     * Only submit can replace the list from outside, and it always does so with a full
     * notifyDataSetChanged.
     */
    var items: List<Episode> = emptyList(); private set
    /** رابط آخر حلقة شاهدها المستخدم؛ تُعلَّم في القائمة. */
    var lastUrl: String = ""

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val card: View = v.findViewById(R.id.card)
        val img: ImageView = v.findViewById(R.id.img)
        val num: TextView = v.findViewById(R.id.num)
        val title: TextView = v.findViewById(R.id.title)
        val dur: TextView = v.findViewById(R.id.dur)
        val watched: View = v.findViewById(R.id.watched)
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
        val vh = VH(LayoutInflater.from(p.context).inflate(R.layout.item_episode, p, false))
        vh.card.focusScale(1.06f)
        return vh
    }

    override fun getItemCount() = items.size

    fun submit(l: List<Episode>) { items = l; notifyDataSetChanged() }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val e = items[pos]
        h.num.text = "الحلقة ${e.num}"
        h.title.text = e.title
        val lastHere = (e.url == lastUrl)
        h.dur.text = if (lastHere) "▶ آخر حلقة شاهدتها" else e.duration
        h.dur.setTextColor(if (lastHere) 0xFFFFC940.toInt() else 0xFF8A93AD.toInt())
        Img.load(h.img, e.image)
        // The position is read when the click happens rather than captured from pos, so the index
        // sent to onClick follows later changes to the list.
        h.card.setOnClickListener { onClick(h.bindingAdapterPosition) }
    }

    companion object {
        @JvmStatic fun onCardClick(ad: EpisodeAdapter, h: VH, v: View) = ad.onClick(h.bindingAdapterPosition)
    }
}
