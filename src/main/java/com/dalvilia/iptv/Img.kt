/*
 * Puts an image URL into an ImageView, unless an override hook is set, in which case the hook does
 * all the work. A null or blank URL shows the placeholder right away, or clears the view when the
 * placeholder is 0. Any other URL goes through Coil with a crossfade, using the same placeholder
 * while loading and on error.
 */
package com.dalvilia.iptv

import android.widget.ImageView
import coil.load

/**
 * يحمّل الصور عبر Coil. إذا كان override مضبوطاً يُستدعى بدلاً من Coil.
 */
object Img {
    var override: ((ImageView, String?) -> Unit)? = null

    fun load(iv: ImageView, url: String?, placeholder: Int = R.drawable.poster_ph) {
        // The hook is read once into a local, so the null check and the call use the same value.
        val override = Img.override
        if (override != null) { override.invoke(iv, url); return }
        if (url.isNullOrBlank()) {
            if (placeholder != 0) iv.setImageResource(placeholder) else iv.setImageDrawable(null)
            return
        }
        iv.load(url) {
            crossfade(120)
            if (placeholder != 0) {
                placeholder(placeholder)
                error(placeholder)
            }
        }
    }
}
