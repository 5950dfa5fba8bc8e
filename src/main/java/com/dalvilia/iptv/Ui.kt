/*
 * Small view helpers for D-pad focus feedback, trimmed text input, user-facing error messages and
 * count formatting.
 */
package com.dalvilia.iptv

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import java.util.Locale

/** Clean focus highlight for D-pad: scale up slightly with a soft lift. */
fun View.focusScale(scale: Float = 1.06f, onChanged: ((Boolean) -> Unit)? = null) {
    // Replaces any focus listener set earlier. It animates the scale over 140 ms and lifts the
    // view, then passes the focus state to the optional callback.
    setOnFocusChangeListener { v, focused ->
        v.animate().scaleX(if (focused) scale else 1f)
            .scaleY(if (focused) scale else 1f)
            .setDuration(140).start()
        v.translationZ = if (focused) 10f else 0f
        onChanged?.invoke(focused)
    }
}

/** Call listener with the trimmed text whenever text changes. */
fun EditText.onText(f: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
        // A null Editable yields an empty string.
        override fun afterTextChanged(s: Editable?) { f(s?.toString()?.trim() ?: "") }
    })
}

/** Friendly error message (in Arabic if needed). */
fun errorText(e: Throwable?): String {
    val m = e?.message.orEmpty()
    // A message that already contains a character in the Arabic block (U+0600–U+06FF) is returned
    // as is. Otherwise a generic Arabic hint is put before it.
    val ar = m.any { it in '\u0600'..'\u06FF' }
    return if (ar) m else "تعذر التحميل. تأكد من الإنترنت وبيانات الاشتراك\n$m"
}

/** Format a count with thousands separators. */
fun fmt(n: Int): String = String.format(Locale.US, "%,d", n)
