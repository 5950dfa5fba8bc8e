/*
 * Shows the welcome screen. On continue, it saves the don't-show choice, opens setup only if the
 * app is not yet configured, and finishes in either case.
 */
package com.dalvilia.iptv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

/** Welcome screen; opens setup afterwards if the app isn't configured yet. */
class WelcomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        findViewById<View>(R.id.wLogo).clipToOutline = true

        val dont = findViewById<CheckBox>(R.id.wDontShow)
        // Checked when the welcome screen is already marked as seen.
        dont.isChecked = Prefs.welcomeSeen(this)

        val go = findViewById<View>(R.id.wGo)
        go.focusScale(1.05f)
        go.setOnClickListener {
            // Saves the checkbox state as the seen flag, so unchecking the box clears a flag that
            // was saved earlier.
            Prefs.setWelcomeSeen(this, dont.isChecked)
            if (!Prefs.isConfigured(this)) startActivity(Intent(this, SetupActivity::class.java))
            finish()
        }
        go.requestFocus()
    }

    companion object {
        @JvmStatic fun onContinueClick(a: WelcomeActivity, box: CheckBox, v: View) { a.findViewById<View>(R.id.wGo).callOnClick() }
    }
}
