/*
 * Builds the settings screen: each entry opens another activity, and the quality entry shows a
 * list dialog of playback toggles stored in Prefs. Each tap in the list writes the new preference
 * and then rebuilds the dialog, so the labels reread the current values. Tunneling and image
 * enhancement are kept mutually exclusive.
 */
package com.dalvilia.iptv

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Settings hub + full quality control dialog. */
class SettingsActivity : BaseActivity() {

    /**
     * The item order in the array must match the index cases in the click listener below.
     */
    private fun qualityDialog() {
        val labels = mapOf(
            "off" to "متوقف",
            "vod" to "الأفلام والمسلسلات",
            "all" to "الكل (حتى القنوات)"
        )
        // Each label reads its preference only when the dialog is built, which is why the dialog
        // is recreated after every change.
        val items = arrayOf(
            "مطابقة معدل التحديث: " + labels[Prefs.afr(this)],
            "وضع 4K السلس (Tunneling): " + if (Prefs.tunnel(this)) "مفعّل" else "متوقف",
            "تخزين مؤقت كبير (يقلل التقطيع): " + if (Prefs.bigBuffer(this)) "مفعّل" else "متوقف",
            "تحسين الصورة (حدّة وألوان): " + if (Prefs.enhance(this)) "مفعّل" else "متوقف",
            "ℹ️ وش يسوي كل خيار؟"
        )
        val builder = AlertDialog.Builder(this).setTitle("جودة الصورة")
        builder.setItems(items, DialogInterface.OnClickListener { _, w ->
            when (w) {
                // Cycles off → vod → all → off. For example, "vod" has index 1, and (1+1)%3 = 2
                // gives "all". A stored value not in the list gives an indexOf of -1, and (−1+1)%3
                // = 0 resets it to "off".
                0 -> { val k = listOf("off", "vod", "all")
                    Prefs.setAfr(this, k[(k.indexOf(Prefs.afr(this)) + 1) % 3]) }
                1 -> Prefs.setTunnel(this, !Prefs.tunnel(this))
                2 -> Prefs.setBigBuffer(this, !Prefs.bigBuffer(this))
                3 -> Prefs.setEnhance(this, !Prefs.enhance(this))
                4 -> {
                    // Explanation dialog; its button reopens the quality list
                    val info = AlertDialog.Builder(this).setTitle("شرح الخيارات")
                    info.setMessage(
                        "• مطابقة معدل التحديث: الشاشة تتحول لنفس سرعة الفيديو (50 للمباريات، 24 للأفلام) فتختفي الرجفة في الحركة. تسود الشاشة ثانية عند التبديل وهذا طبيعي.\n\n" +
                        "• وضع 4K السلس: يرسل الفيديو مباشرة لمعالج التلفزيون. يحسّن 4K في أغلب شاشات TCL، ولو صار عندك شاشة سوداء أو صوت بدون صورة طفّه.\n\n" +
                        "• التخزين المؤقت الكبير: يحمّل مسافة أطول قبل العرض فيقل التقطيع ونزول الجودة.\n\n" +
                        "• تحسين الصورة: يزيد الحدة والألوان للبث الضعيف، لكنه يثقّل الجهاز في 4K.")
                    info.setPositiveButton("تمام", DialogInterface.OnClickListener { _, _ -> qualityDialog() })
                    info.show()
                    // Returns early so the list is not reopened beneath the explanation; the
                    // explanation's button reopens it instead.
                    return@OnClickListener
                }
            }
            qualityDialog()
        })
        builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Falls back to an empty version string if the package lookup throws.
        val ver = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "" }
        findViewById<TextView>(R.id.setVer).text = "RMZ IPTV $ver"

        // The test entry reuses PlaylistsActivity with a "test" extra set to true. Each intent is
        // built once and reused for every click.
        val targets = mapOf(
            R.id.hSubs to Intent(this, PlaylistsActivity::class.java),
            R.id.hLook to Intent(this, AppearanceActivity::class.java),
            R.id.hLangs to Intent(this, LanguagesActivity::class.java),
            R.id.hDisplay to Intent(this, SetupActivity::class.java),
            R.id.hTest to Intent(this, PlaylistsActivity::class.java).putExtra("test", true),
            R.id.hTour to Intent(this, WelcomeActivity::class.java)
        )
        for ((id, intent) in targets) {
            val v = findViewById<View>(id)
            v.focusScale(1.03f)
            v.setOnClickListener { startActivity(intent) }
        }
        val q = findViewById<View>(R.id.hQuality)
        q.focusScale(1.03f); q.setOnClickListener { qualityDialog() }

        // Gives the first entry initial focus so D-pad navigation has a starting point.
        findViewById<View>(R.id.hSubs).requestFocus()
    }

    companion object {
        @JvmStatic fun onQualityButtonClick(a: SettingsActivity, v: View) = a.qualityDialog()
        @JvmStatic fun onSettingsItemClick(a: SettingsActivity, intent: Intent, v: View) = a.startActivity(intent)
    }
}
