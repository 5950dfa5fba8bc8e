/*
 * Wires the shared top bar. Each tab view found in the activity is marked selected when its key
 * equals tab, and starts its screen when clicked. Tabs the layout lacks are skipped.
 */
package com.dalvilia.iptv

import android.app.Activity
import android.content.Intent
import android.view.View

/** The top bar (view_topbar): Home, Live, Movies, Series and Settings; marks the current tab. */
object Nav {
    fun setup(a: Activity, tab: String) {
        val tabs = listOf(
            Triple(R.id.navHome, "home", Intent(a, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
            Triple(R.id.navLive, "live", Intent(a, LiveActivity::class.java)),
            Triple(R.id.navMovies, "movies", Intent(a, GridActivity::class.java).putExtra("type", "movies")),
            Triple(R.id.navSeries, "series", Intent(a, GridActivity::class.java).putExtra("type", "series")),
            Triple(R.id.topLogo, "settings", Intent(a, SettingsActivity::class.java)))
        for ((id, key, intent) in tabs) {
            val v = a.findViewById<View>(id) ?: continue
            v.isSelected = key == tab
            // Clicking the current tab does nothing. Going to any tab except home finishes this
            // screen. Home uses CLEAR_TOP, which removes activities above an existing Home in the
            // task.
            v.setOnClickListener { if (key != tab) { a.startActivity(intent); if (key != "home") a.finish() } }
        }
    }
}
