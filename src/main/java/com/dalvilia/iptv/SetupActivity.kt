package com.dalvilia.iptv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** شاشة إعداد الاشتراك بتبويبتين: Xtream أو رابط M3U. */
class SetupActivity : BaseActivity() {

    /**
     * Chooses the Xtream tab when true and the M3U tab when false. The tab clicks and fill() set
     * it, and the save handler reads it to decide which fields to check and which mode to store.
     */
    private var xtream = true
    /**
     * Becomes true only after a save passes every check and the settings are written. onDestroy
     * reads it to decide whether to switch back to the previous profile.
     */
    private var saved = false
    /**
     * Stays empty unless the activity was first created with the newProfile extra. In that case it
     * holds the profile that was active before, so onDestroy can restore it. The saved state
     * carries it across recreation.
     */
    private var prevProfile = ""
    /**
     * onCreate replaces this with a closure over the local view choices. The closure returns
     * whether the font scale changed.
     */
    private var saveDisplay: () -> Boolean = { false }
    /**
     * Lets fill(), which runs outside onCreate, reach the local refresh() once onCreate has
     * assigned it.
     */
    private var refreshTabs: () -> Unit = {}

    /**
     * Kept so the phone callback can dismiss the dialog after it fills the fields.
     */
    private var phoneDialog: AlertDialog? = null
    /**
     * Holds the running phone server, if any, so it can be stopped on dismiss, when it is
     * reopened, or in onDestroy.
     */
    private var phoneServer: PhoneServer? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        prevProfile = b?.getString("prevProfile").orEmpty()
        // ملف جديد: تذكّر الملف الحالي ثم ابدأ ملفاً جديداً
        if (intent.getBooleanExtra("newProfile", false) && b == null) {
            // The current id must be read before startNew switches profiles. The b == null check
            // stops a recreated activity from starting another profile and overwriting this id.
            prevProfile = Profiles.activeId(this)
            Profiles.startNew(this)
        }
        setContentView(R.layout.activity_setup)
        // قصّ الشعار على إطاره
        findViewById<View>(R.id.brandLogo).clipToOutline = true

        val tabX = findViewById<View>(R.id.tabX)
        val tabM = findViewById<View>(R.id.tabM)
        val xBox = findViewById<View>(R.id.xtreamBox)
        val mBox = findViewById<View>(R.id.m3uBox)
        val server = findViewById<EditText>(R.id.server)
        val user = findViewById<EditText>(R.id.user)
        val pass = findViewById<EditText>(R.id.pass)
        val m3u = findViewById<EditText>(R.id.m3u)
        val autoResume = findViewById<CheckBox>(R.id.autoResume)
        val save = findViewById<View>(R.id.save)

        // تفضيل لغة الصوت
        var lang = Prefs.audioLang(this)
        // Each key is compared with lang to pick which button looks selected, and a click stores
        // that key in lang.
        val aud = mapOf(
            "" to findViewById<View>(R.id.audAuto),
            "ar" to findViewById<View>(R.id.audAr),
            "en" to findViewById<View>(R.id.audEn)
        )
        // Only the view whose key equals lang is marked. If the stored value matches no key, no
        // button is marked.
        fun refreshAud() = aud.forEach { (k, v) -> v.isSelected = (k == lang) }
        refreshAud()
        // A click changes only the local lang. It is written to Prefs only by a successful save.
        aud.forEach { (k, v) -> v.setOnClickListener { lang = k; refreshAud() } }

        // مظهر الواجهة: حجم الخط، عرض البث المباشر، عرض المكتبة
        var font = Prefs.fontScales.indexOf(Prefs.fontScale(this)).let { if (it < 0) 1 else it }
        // indexOf returns -1 for a stored value missing from the list, so the code falls back to
        // index 0. Font falls back to index 1 instead.
        var lv = Prefs.liveViews.indexOf(Prefs.liveView(this)).let { if (it < 0) 0 else it }
        var vv = Prefs.vodViews.indexOf(Prefs.vodView(this)).let { if (it < 0) 0 else it }
        // Makes a single-choice button group. The index passed to onPick is the button's position
        // in ids, so ids must follow the order of the matching Prefs list.
        fun group(ids: List<Int>, sel: Int, onPick: (Int) -> Unit) {
            val vs = ids.map { findViewById<View>(it) }
            fun mark(picked: Int) = vs.forEachIndexed { i, t -> t.isSelected = (i == picked) }
            mark(sel)
            vs.forEachIndexed { i, t -> t.setOnClickListener { mark(i); onPick(i) } }
        }
        group(listOf(R.id.font0, R.id.font1, R.id.font2, R.id.font3), font) { font = it }
        group(listOf(R.id.lv0, R.id.lv1, R.id.lv2), lv) { lv = it }
        group(listOf(R.id.vv0, R.id.vv1, R.id.vv2, R.id.vv3), vv) { vv = it }
        // The stored scale is compared before the new one is written, so the result is true only
        // when the picked scale differs from the saved one.
        saveDisplay = {
            Prefs.setLiveView(this, Prefs.liveViews[lv])
            Prefs.setVodView(this, Prefs.vodViews[vv])
            val scaleChanged = Prefs.fontScale(this) != Prefs.fontScales[font]
            Prefs.setFontScale(this, Prefs.fontScales[font])
            scaleChanged
        }

        save.focusScale(1.03f)

        // Keeps the two tabs and the two input boxes in step with xtream.
        fun refresh() {
            tabX.isSelected = xtream; tabM.isSelected = !xtream
            xBox.visibility = if (xtream) View.VISIBLE else View.GONE
            mBox.visibility = if (xtream) View.GONE else View.VISIBLE
        }

        // تعبئة أولية من الإعدادات المحفوظة
        server.setText(Prefs.server(this)); user.setText(Prefs.user(this))
        pass.setText(Prefs.pass(this)); m3u.setText(Prefs.m3u(this))
        autoResume.isChecked = Prefs.autoResume(this)
        // Any stored mode other than "xtream" opens the M3U tab.
        xtream = Prefs.mode(this) == "xtream"
        refresh()
        // Assigned after the initial refresh so fill() can redraw the tabs later.
        refreshTabs = { refresh() }

        // مسارات التعبئة التلقائية: من الجوال أو من رابط
        findViewById<View>(R.id.btnPhone).setOnClickListener { openPhone() }
        // Toggles the link box and moves focus to its input only when the box is opened.
        findViewById<View>(R.id.btnLink).setOnClickListener {
            findViewById<View>(R.id.linkBox).let {
                it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                if (it.visibility == View.VISIBLE) findViewById<View>(R.id.linkInput).requestFocus()
            }
        }
        val linkInput = findViewById<EditText>(R.id.linkInput)
        findViewById<View>(R.id.linkGo).setOnClickListener { fromLink(linkInput.text.toString()) }
        // The keyboard action does the same as the go button. Returning true consumes the event.
        linkInput.setOnEditorActionListener { _, _, _ -> fromLink(linkInput.text.toString()); true }

        tabX.setOnClickListener { xtream = true; refresh() }
        tabM.setOnClickListener { xtream = false; refresh() }

        save.setOnClickListener {
            // Display choices are saved before any check, so they persist even when a check below
            // rejects the save.
            val fontChanged = saveDisplay()
            // إن كان الإعداد محفوظاً وحقلا السيرفر وM3U فارغين فاخرج بلا تغيير
            if (Prefs.isConfigured(this) && server.text.isBlank() && m3u.text.isBlank()) { finish(); return@setOnClickListener }
            // Reached only when the early exit above is not taken, so a font change saved through
            // that exit shows no toast.
            if (fontChanged) Toast.makeText(this, "تم تغيير حجم الخط ✓", Toast.LENGTH_SHORT).show()
            if (xtream && server.text.isBlank()) {
                Toast.makeText(this, "اكتب رابط السيرفر واسم المستخدم", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            // A blank user is accepted when the server text contains "username=".
            if (xtream && user.text.isBlank() && !("username=" in server.text)) {
                Toast.makeText(this, "اكتب رابط السيرفر واسم المستخدم", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            if (!xtream && m3u.text.isBlank()) {
                Toast.makeText(this, "اكتب رابط قائمة M3U", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            // احفظ الإعدادات ولغة الصوت ثم زامن
            Prefs.save(this, if (xtream) "xtream" else "m3u",
                m3u.text.toString(), server.text.toString(), user.text.toString(),
                pass.text.toString(), autoResume.isChecked)
            // Set before finish() so onDestroy keeps the new profile.
            saved = true
            Prefs.setAudioLang(this, lang)
            // Runs after Prefs.save, so the sync uses the values just written.
            Repo.sync(this)
            Toast.makeText(this, "تم الحفظ ✓", Toast.LENGTH_SHORT).show()
            finish()
        }

        // ركّز حقل الإدخال الخاص بالتبويب الحالي
        (if (xtream) server else m3u).requestFocus()
    }

    /** تعبئة الحقول تلقائياً من نتيجة التحليل. */
    private fun fill(res: CredParser.Result) {
        // Views are looked up again because onCreate's locals are not reachable here.
        val server = findViewById<EditText>(R.id.server)
        val user = findViewById<EditText>(R.id.user)
        val pass = findViewById<EditText>(R.id.pass)
        val m3u = findViewById<EditText>(R.id.m3u)
        // An Xtream result fills the three Xtream fields and leaves m3u untouched. Any other
        // result fills only m3u.
        if (res.isXtream) {
            server.setText(res.server); user.setText(res.user); pass.setText(res.pass)
            xtream = true
        } else { m3u.setText(res.m3u); xtream = false }
        // إظهار التبويب الصحيح
        refreshTabs()
        Toast.makeText(this, "تم تعبئة البيانات تلقائياً ✓ راجعها واضغط دخول", Toast.LENGTH_LONG).show()
        // Focus moves to the save button so the user can review the fields and confirm.
        findViewById<View>(R.id.save).requestFocus()
    }

    /** يقرأ الرابط في الخلفية ويُعبّئ الحقول من بياناته. */
    private fun fromLink(link: String) {
        // Blank input is rejected before any background work starts.
        if (link.isBlank()) { Toast.makeText(this, "اكتب الرابط أول", Toast.LENGTH_SHORT).show(); return }
        Toast.makeText(this, "جاري قراءة الرابط…", Toast.LENGTH_SHORT).show()
        // r is a Result. A failure shows the "could not open" message. A success holding null
        // shows the "no subscription data" message instead.
        Bg.run(this, { NoteLink.resolve(link) }) { r ->
            val res = r.getOrNull()
            // The link box is hidden only after a successful fill.
            if (res != null) { fill(res); findViewById<View>(R.id.linkBox).visibility = View.GONE }
            else Toast.makeText(
                this,
                if (r.isFailure) "تعذر فتح الرابط. تأكد إنه عام (مشارك للجميع)"
                else "فتحت الرابط بس ما لقيت فيه بيانات اشتراك",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** يفتح نافذة رمز: يشغّل خادم محلي، ويعرض QR + رابط، ويعبّئ عند وصول الرسالة. */
    private fun openPhone() {
        // Stops any earlier server before a new one is started.
        phoneServer?.stop()
        val view = layoutInflater.inflate(R.layout.dialog_phone, null)
        val status = view.findViewById<TextView>(R.id.phoneStatus)

        // The callback returns the parse result to the server, which may be null when the message
        // held no usable data.
        val server = PhoneServer { text ->
            // يُستدعى من خيط الخادم، لذا يتم تحديث الواجهة على خيط الواجهة
            val res = CredParser.parse(text)
            // On an unusable message the dialog stays open with a warning, so the phone can send
            // again.
            runOnUiThread(DeferredTask(res, this, status, 0))
            res
        }
        // A null URL means the server did not start. In that case it is neither stored nor shown,
        // and no dialog opens.
        val url = server.start()
        if (url == null) {
            Toast.makeText(this, "تعذر تشغيل الربط مع الجوال", Toast.LENGTH_SHORT).show(); return
        }
        phoneServer = server
        view.findViewById<TextView>(R.id.phoneUrl).text = url
        // The QR code encodes the same URL that is shown as text above it.
        view.findViewById<ImageView>(R.id.qr).setImageBitmap(PhoneServer.qr(url, 440))

        val d = AlertDialog.Builder(this).setView(view).create()
        // خلفية شفافة للنافذة
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // أوقف الخادم عند أي إغلاق للنافذة
        d.setOnDismissListener { phoneServer?.stop(); phoneServer = null }
        // Dismissing the dialog also runs the dismiss listener, which stops the server.
        view.findViewById<View>(R.id.phoneClose).setOnClickListener { d.dismiss() }
        // Stored so the phone callback can close the dialog after a successful fill.
        phoneDialog = d
        d.show()
    }

    override fun onSaveInstanceState(o: Bundle) {
        super.onSaveInstanceState(o)
        o.putString("prevProfile", prevProfile)
    }

    // إن فُتح «ملف جديد» وخرجت بلا حفظ فارجع إلى الملف السابق
    override fun onDestroy() {
        phoneServer?.stop()   // أوقف خادم الربط مع الجوال
        // Restores the previous profile only when the activity is truly finishing (not being
        // recreated), nothing was saved, and it was opened for a new profile.
        if (!saved && prevProfile.isNotEmpty() && isFinishing()) Profiles.activate(this, prevProfile)
        super.onDestroy()
    }

    companion object {
        @JvmStatic fun selectXtream(a: SetupActivity, v1: View, v2: View, v3: View, v4: View, v: View) { a.findViewById<View>(R.id.tabX).callOnClick() }
        @JvmStatic fun selectM3u(a: SetupActivity, v1: View, v2: View, v3: View, v4: View, v: View) { a.findViewById<View>(R.id.tabM).callOnClick() }
        @JvmStatic fun fromLinkClick(a: SetupActivity, e: EditText, v: View) = a.fromLink(e.text.toString())
        @JvmStatic fun dismissPhoneDialog(d: AlertDialog, v: View) = d.dismiss()
        @JvmStatic fun applyResult(res: CredParser.Result?, a: SetupActivity, status: TextView) {
            if (res != null) {
                a.fill(res)
                a.phoneDialog?.dismiss()
            } else {
                status.text = "⚠️ وصلت رسالة من الجوال بس ما فيها بيانات اشتراك واضحة. جرّب مرة ثانية"
            }
        }
    }
}
