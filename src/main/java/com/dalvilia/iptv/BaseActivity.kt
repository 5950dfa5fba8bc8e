/*
 * Base of every screen. Before resources are used, it swaps in a configuration with the saved font
 * scale. In onCreate it sets the saved theme and overlays the font chosen for the subclass's
 * screen scope, which subclasses pick by overriding screen.
 */
package com.dalvilia.iptv

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Every screen: applies the chosen theme, the font of its scope and the font scale. */
open class BaseActivity : AppCompatActivity() {
    /** Font scope key of the screen (Prefs.scopes). */
    open val screen: String get() = "all"

    override fun attachBaseContext(base: Context) {
        val conf = Configuration(base.resources.configuration)
        // fontScale scales every sp-sized text on the screen.
        conf.fontScale = Prefs.fontScale(base)
        super.attachBaseContext(base.createConfigurationContext(conf))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(when (Prefs.theme(this)) {
            "blue" -> R.style.AppTheme_Blue
            "emerald" -> R.style.AppTheme_Emerald
            "oled" -> R.style.AppTheme_Oled
            "violet" -> R.style.AppTheme_Violet
            else -> R.style.AppTheme
        })
        // applyStyle with force true overrides the font attributes of the theme set just above.
        // Unknown keys fall back to plex.
        theme.applyStyle(when (Prefs.fontFor(this, screen)) {
            "alex" -> R.style.Font_alex
            "amiri" -> R.style.Font_amiri
            "cairo" -> R.style.Font_cairo
            "cond" -> R.style.Font_cond
            "kufi" -> R.style.Font_kufi
            "noto" -> R.style.Font_noto
            else -> R.style.Font_plex
        }, true)
        // Theme and font are set before super.onCreate so that every view inflated afterwards
        // picks them up.
        super.onCreate(savedInstanceState)
    }
}
