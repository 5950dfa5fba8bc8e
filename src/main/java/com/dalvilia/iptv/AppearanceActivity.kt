/*
 * Lets the user choose a theme, a font scope and a font for that scope. The choices stay in three
 * fields until save writes them to Prefs. onCreate reads the theme and the font of the starting
 * "all" scope. render then rebuilds all three lists from the fields. Picking a scope reloads the
 * font stored for it, so the font list shows the saved value until the user changes it.
 */
package com.dalvilia.iptv

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Theme and font screen: picks one of Prefs.themeKeys, a font scope and a font for it; save
 * stores them and recreates the screen so they apply.
 */
class AppearanceActivity : BaseActivity() {
    private var themeKey = "gold"
    private var scope = "all"
    private var font = "plex"

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_appearance)
        themeKey = Prefs.theme(this)
        // scope is still "all" at this point, so the first font shown is the one stored for the
        // all scope.
        font = Prefs.fontFor(this, scope)
        findViewById<View>(R.id.apSave).setOnClickListener(IndexedClickListener(0, this))
        render()
    }

    private fun render() {
        fill(R.id.apThemes, Prefs.themeKeys, Prefs.themeNames, themeKey) { k, v -> v.setOnClickListener(ArgClickListener(this, 0, k)) }
        fill(R.id.apScopes, Prefs.scopes, Prefs.scopeNames, scope) { k, v ->
            v.setOnClickListener(AppearanceHomeClickListener({ scope = k; font = Prefs.fontFor(this, k); render() }, 0))
        }
        fill(R.id.apFonts, Prefs.fontKeys, Prefs.fontFamilyNames, font) { k, v ->
            v.setOnClickListener(AppearanceHomeClickListener({ font = k; render() }, 0))
        }
    }

    /**
     * Clears one LinearLayout and adds a row for each key, labelled by names at the same index, so
     * names must be at least as long as keys. For example, keys [gold, blue] with sel "blue" give
     * the rows "gold" and "✓ blue".
     */
    private fun fill(id: Int, keys: List<String>, names: List<String>, sel: String, bind: (String, TextView) -> Unit) {
        val box = findViewById<LinearLayout>(id)
        box.removeAllViews()
        keys.forEachIndexed { i, k ->
            val v = layoutInflater.inflate(R.layout.item_season, box, false) as TextView
            v.text = (if (k == sel) "✓ " else "") + names[i]
            v.isSelected = k == sel
            v.focusScale(1.04f)
            bind(k, v)
            box.addView(v)
        }
    }

    private fun save() {
        Prefs.setTheme(this, themeKey)
        Prefs.setScopeFont(this, scope, font)
        Toast.makeText(this, "تم حفظ المظهر", Toast.LENGTH_SHORT).show()
        // recreate rebuilds the screen, so BaseActivity.onCreate applies the theme and font that
        // were just saved.
        recreate()
    }

    companion object {
        /**
         * onThemeClick only changes the pending key; nothing is stored until save runs.
         */
        @JvmStatic fun onThemeClick(a: AppearanceActivity, key: String, v: View) { a.themeKey = key; a.render() }
        @JvmStatic fun onSaveClick(a: AppearanceActivity, v: View) = a.save()
        @JvmStatic fun runAction(f: Function0<*>, v: View) { f.invoke() }
    }
}
