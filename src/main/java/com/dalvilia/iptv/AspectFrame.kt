/*
 * Sizes a FrameLayout from its width. When the ratio attribute is positive, both dimensions are
 * fixed EXACTLY and the height is the width divided by ratio. Otherwise FrameLayout measures
 * normally.
 */
package com.dalvilia.iptv

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A FrameLayout whose height is its width divided by the ratio attribute. */
class AspectFrame(c: Context, attrs: AttributeSet? = null) : FrameLayout(c, attrs) {
    private val ratio: Float

    init {
        val a = c.obtainStyledAttributes(attrs, R.styleable.AspectFrame)
        ratio = a.getFloat(R.styleable.AspectFrame_ratio, 0f)
        a.recycle()
    }

    override fun onMeasure(w: Int, h: Int) {
        if (ratio <= 0f) return super.onMeasure(w, h)
        val width = MeasureSpec.getSize(w)
        // For example, width 1600 with ratio 2 gives height 800. The float result is truncated by
        // toInt.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((width / ratio).toInt(), MeasureSpec.EXACTLY))
    }
}
