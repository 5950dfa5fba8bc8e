/*
 * Keeps every setting, favorite, watch history entry and playback position in one private
 * SharedPreferences file named "cfg", which prefs() opens again on each call. Each getter falls
 * back to a fixed default, and each setter writes with apply(). Per-item values use a prefix plus
 * url.hashCode() as the key ("pos_", "dur_", "aud_"), while series use "ep_" plus the series id,
 * which watchedSeries() later scans. save() cleans up the connection fields, writes them together
 * and then calls Profiles.syncActive.
 */
package com.dalvilia.iptv

import android.content.Context
import android.content.SharedPreferences

/** تخزين الإعدادات والمفضلة والمتابعة */
object Prefs {

    private fun prefs(context: Context) = context.getSharedPreferences("cfg", Context.MODE_PRIVATE)

    /**
     * When unset, the mode is "xtream"; isConfigured treats any other stored value as M3U mode.
     */
    fun mode(c: Context) = prefs(c).getString("mode", "xtream") ?: "xtream"
    fun m3u(c: Context) = prefs(c).getString("m3u", "") ?: ""
    fun server(c: Context) = prefs(c).getString("server", "") ?: ""
    fun user(c: Context) = prefs(c).getString("user", "") ?: ""
    fun pass(c: Context) = prefs(c).getString("pass", "") ?: ""

    /**
     * In xtream mode both server and user must be non-blank, and the password may be empty. In any
     * other mode only the M3U link counts.
     */
    fun isConfigured(c: Context): Boolean = if (mode(c) == "xtream")
        server(c).isNotBlank() && user(c).isNotBlank() else m3u(c).isNotBlank()

    /**
     * Joins the five connection fields with "|", so a change to any of them gives a different
     * string. For example, xtream with server "h", user "u", pass "p" and an empty link gives
     * "xtream||h|u|p".
     */
    fun key(c: Context): String = listOf(mode(c), m3u(c), server(c), user(c), pass(c)).joinToString("|")

    fun format(c: Context) = prefs(c).getString("fmt", "m3u8") ?: "m3u8"
    fun setFormat(c: Context, f: String) { prefs(c).edit().putString("fmt", f).apply() }

    fun liveView(c: Context) = prefs(c).getString("liveView", "list") ?: "list"
    fun setLiveView(c: Context, v: String) { prefs(c).edit().putString("liveView", v).apply() }
    /**
     * liveViews and liveViewNames are parallel lists: index i holds the value setLiveView stores
     * and its label. Both lists must keep the same order and length.
     */
    val liveViews = listOf("list", "grid", "compact")
    val liveViewNames = listOf("قائمة بالشعارات", "شبكة شعارات", "قائمة مختصرة")

    /** حجم خط الواجهة */
    fun fontScale(c: Context) = prefs(c).getFloat("fontScale", 1.0f)
    fun setFontScale(c: Context, s: Float) { prefs(c).edit().putFloat("fontScale", s).apply() }
    /**
     * fontScales[i] is labelled by fontNames[i]; 1.0f matches the default of fontScale.
     */
    val fontScales = listOf(0.85f, 1.0f, 1.15f, 1.30f)
    val fontNames = listOf("صغير", "متوسط", "كبير", "كبير جداً")

    /** تفضيل الصوت حسب اللغة */
    fun audioLang(c: Context) = prefs(c).getString("audioLang", "") ?: ""
    fun setAudioLang(c: Context, l: String) { prefs(c).edit().putString("audioLang", l).apply() }

    /** اختيار مسار صوتي مخصص لكل فيلم/حلقة (يُحفظ بمفتاح رابطه) */
    fun audioFor(c: Context, url: String) = prefs(c).getString("aud_" + url.hashCode(), "") ?: ""
    fun setAudioFor(c: Context, url: String, v: String) { prefs(c).edit().putString("aud_" + url.hashCode(), v).apply() }

    /** آخر حلقة شوهدت لكل مسلسل */
    fun setLastEp(c: Context, seriesId: String, url: String) { prefs(c).edit().putString("ep_" + seriesId, url).apply() }
    fun lastEp(c: Context, seriesId: String) = prefs(c).getString("ep_" + seriesId, "") ?: ""

    /** المسلسلات التي تمت متابعتها */
    fun watchedSeries(c: Context): Set<String> = prefs(c).all.keys.filter { it.startsWith("ep_") }.map { it.removePrefix("ep_") }.toSet()

    /** نسبة التقدّم المحفوظة لفيلم: 1..1000 (‏0 = لا تقدّم) */
    fun progress(c: Context, url: String): Int {
        val dur = prefs(c).getLong("dur_" + url.hashCode(), 0L)
        val pos = prefs(c).getLong("pos_" + url.hashCode(), 0L)
        // Scales the position to thousandths of the duration. A nonzero result is raised to at
        // least 1 and capped at 1000. For example, pos 30000 with dur 120000 gives 250, and pos 50
        // with dur 120000 computes 0, which becomes 1. If no duration was ever stored, the result
        // is 0.
        return if (dur > 0 && pos > 0) ((pos * 1000) / dur).toInt().coerceIn(1, 1000) else 0
    }

    /** آخر رابط مفتوح */
    fun setLastUrl(c: Context, u: String) { prefs(c).edit().putString("lastUrl", u).apply() }
    fun lastUrl(c: Context) = prefs(c).getString("lastUrl", "") ?: ""

    /** سجل آخر ما فُتح، الأحدث أولاً — سقف 60 */
    fun recent(c: Context): List<String> {
        val s = prefs(c).getString("recent", "") ?: ""
        // Entries are stored separated by newlines, and an empty string means no history.
        return if (s.isEmpty()) emptyList() else s.split('\n')
    }
    fun addRecent(c: Context, url: String) {
        val list = recent(c).toMutableList()
        // Removing the URL before inserting it at the front keeps each URL once and moves a
        // repeated one to the top. take(60) then drops the oldest entries beyond 60.
        list.remove(url); list.add(0, url)
        prefs(c).edit().putString("recent", list.take(60).joinToString("\n")).apply()
    }

    /** عرض الأفلام والمسلسلات */
    fun vodView(c: Context) = prefs(c).getString("vodView", "p6") ?: "p6"
    fun setVodView(c: Context, v: String) { prefs(c).edit().putString("vodView", v).apply() }
    /**
     * "p6" is the default, and vodViews pairs with vodViewNames by index.
     */
    val vodViews = listOf("p6", "p4", "p8", "list")
    val vodViewNames = listOf("بوسترات متوسطة", "بوسترات كبيرة", "بوسترات صغيرة", "قائمة بالتفاصيل")

    fun pos(c: Context, url: String) = prefs(c).getLong("pos_" + url.hashCode(), 0L)
    fun setPos(c: Context, url: String, p: Long, dur: Long = 0) {
        // Position and duration use the same URL-hash keys that progress() and pos() read. The
        // duration is written only when it is positive, so an earlier stored value survives a call
        // with dur 0.
        val e = prefs(c).edit().putLong("pos_" + url.hashCode(), p)
        if (dur > 0) e.putLong("dur_" + url.hashCode(), dur)
        // resumeSet returns a copy, which is changed and written back. A position of 0 or less
        // removes the URL from "resume", and all three changes go out in one apply.
        val set = resumeSet(c).toMutableSet()
        if (p > 0) set.add(url) else set.remove(url)
        e.putStringSet("resume", set).apply()
    }

    /** وضع تحجيم الصورة */
    fun resize(c: Context) = prefs(c).getInt("resize", 0)
    fun setResize(c: Context, i: Int) { prefs(c).edit().putInt("resize", i).apply() }

    /** شاشة الترحيب في أول تشغيل */
    fun welcomeSeen(c: Context) = prefs(c).getBoolean("welcomeSeen", false)
    fun setWelcomeSeen(c: Context, v: Boolean) { prefs(c).edit().putBoolean("welcomeSeen", v).apply() }

    /** ثيم الواجهة: gold / emerald / violet / oled / blue */
    fun theme(c: Context) = prefs(c).getString("theme", "gold") ?: "gold"
    fun setTheme(c: Context, t: String) { prefs(c).edit().putString("theme", t).apply() }
    /**
     * themeKeys pairs with themeNames by index, and "gold" is the default.
     */
    val themeKeys = listOf("gold", "emerald", "violet", "oled", "blue")
    val themeNames = listOf("ليلي ذهبي", "زمردي", "بنفسجي", "أسود OLED", "أزرق")

    /** خط الواجهة + اختيار خط لكل قسم: الرئيسية / المباشر / الأفلام والمسلسلات / المشغّل */
    val fontKeys = listOf("plex", "amiri", "alex", "noto", "kufi", "cond", "cairo")
    /** أسماء عرض الخطوط */
    val fontFamilyNames = listOf("IBM Plex Sans Arabic · الافتراضي", "خط RMZ · Amiri", "Alexandria", "Noto Sans Arabic", "Noto Kufi Arabic", "Noto Sans Arabic Condensed", "Cairo")
    /**
     * Returns the scope's own font first. If that is unset or empty, it falls back to "font_all",
     * and then to "plex".
     */
    fun fontFor(c: Context, scope: String): String =
        prefs(c).getString("font_" + scope, null)?.takeIf { it.isNotEmpty() } ?: prefs(c).getString("font_all", "plex") ?: "plex"

    /** رمز الخط المختار لقسم محدد ("" = يتبع القسم العام) */
    fun scopeFont(c: Context, scope: String) = prefs(c).getString("font_" + scope, "") ?: ""

    /** مسح كل تخصيص خطوط الأقسام عند تغيير الخط العام */
    fun setScopeFont(c: Context, scope: String, f: String) {
        val e = prefs(c).edit()
        // Setting the "all" scope first removes every other scope's override, so fontFor falls
        // back to the new global font everywhere. Any other scope overwrites only its own key.
        if (scope == "all") scopes.forEach { if (it != "all") e.remove("font_$it") }
        e.putString("font_" + scope, f).apply()
    }
    /**
     * scopes pairs with scopeNames by index; "all" is stored as "font_all", the fallback key read
     * by fontFor.
     */
    val scopes = listOf("all", "home", "live", "vod", "player")
    val scopeNames = listOf("التطبيق كله", "الرئيسية", "القنوات", "الأفلام والمسلسلات", "المشغّل")

    /** استئناف التشغيل تلقائياً */
    fun autoResume(c: Context) = prefs(c).getBoolean("autoResume", true)

    fun tunnel(c: Context) = prefs(c).getBoolean("tunnel", false)
    /** Tunneling and image enhancement exclude each other: turning one on turns the other off. */
    fun setTunnel(c: Context, v: Boolean) { prefs(c).edit().putBoolean("tunnel", v).apply { if (v) putBoolean("enhance", false) }.apply() }

    fun afr(c: Context) = prefs(c).getString("afr", "vod") ?: "vod"
    fun setAfr(c: Context, v: String) { prefs(c).edit().putString("afr", v).apply() }

    fun enhance(c: Context) = prefs(c).getBoolean("enhance", false)
    fun setEnhance(c: Context, v: Boolean) { prefs(c).edit().putBoolean("enhance", v).apply { if (v) putBoolean("tunnel", false) }.apply() }

    /**
     * Defaults to on and is stored under the key "bigBuf".
     */
    fun bigBuffer(c: Context) = prefs(c).getBoolean("bigBuf", true)
    fun setBigBuffer(c: Context, v: Boolean) { prefs(c).edit().putBoolean("bigBuf", v).apply() }

    /** الروابط التي لها موضع تشغيل محفوظ */
    fun resumeSet(c: Context): MutableSet<String> = HashSet(prefs(c).getStringSet("resume", emptySet()) ?: emptySet())

    /** ===== مفضلة المسلسلات والأفلام ===== */
    fun favs(c: Context): MutableSet<String> = HashSet(prefs(c).getStringSet("favs", emptySet()) ?: emptySet())
    /**
     * Returns the new state: true if the key was added, false if it was removed. favs gives a
     * copy, so the whole changed set is written back.
     */
    fun toggleFav(c: Context, key: String): Boolean {
        val s = favs(c); val on = if (s.contains(key)) { s.remove(key); false } else { s.add(key); true }
        prefs(c).edit().putStringSet("favs", s).apply(); return on
    }

    /** SharedPreferences الخام */
    fun raw(c: Context): SharedPreferences = prefs(c)

    /** يحفظ الإعدادات ويزامن الملف المفعّل */
    fun save(c: Context, mode: String, m3u: String, server: String, user: String, pass: String, autoResume: Boolean) {
        // Server, user and password are trimmed before any parsing.
        var m = mode; var s = server.trim(); var u = user.trim(); var p = pass.trim()
        val m3uClean = m3u.trim()
        // In M3U mode the link is parsed; otherwise the server field is parsed.
        val fromLink = Xtream.parseLink(if (mode == "m3u") m3uClean else s)
        // The parsed fields replace the typed ones and force xtream mode in three cases: the input
        // was an M3U link, no user was typed, or the server text contains "username=". Otherwise
        // an xtream server only passes through Xtream.cleanBase.
        if (fromLink != null && (mode == "m3u" || u.isBlank() || s.contains("username="))) {
            s = fromLink.base; u = fromLink.user; p = fromLink.pass; m = "xtream"
        } else if (mode == "xtream") s = Xtream.cleanBase(s)
        // The trimmed M3U link is kept even when the mode is switched to xtream.
        prefs(c).edit().putString("mode", m).putString("m3u", m3uClean).putString("server", s)
            .putString("user", u).putString("pass", p).putBoolean("autoResume", autoResume).apply()
        // Runs after apply(), which updates the in-memory preferences at once, so later reads in
        // the same process see the new values.
        Profiles.syncActive(c)
    }
}
