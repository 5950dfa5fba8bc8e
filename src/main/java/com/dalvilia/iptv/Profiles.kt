/*
 * Keeps a saved list of account profiles next to one active setup held in the mode, server, user,
 * pass and m3u keys. list reads the stored list and migrates an older single setup into it, and
 * save writes it back. activate, startNew and syncActive move data between a profile and the
 * active keys. The active profile is known only by the id under activeProfile, so changes to the
 * active keys reach the saved list only through syncActive.
 */
package com.dalvilia.iptv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * مدير ملفات التعريف (الحسابات).
 * كل ملف = (الاسم + بيانات الحساب)، وإحصائياته تُخزَّن منفصلة تحت "cnt_<id>". يُخزَّن في شاريد برفرنسز
 * تحت مفتاح "profiles" (قائمة JSON). إعداد الحساب الحالي يبقى في نفس الشاريد
 * (mode/server/.../m3u) — والملف النشط يطابقه بالمفتاح "activeProfile".
 */
object Profiles {

    const val MAX = 3

    private fun sp(c: Context) = Prefs.raw(c)

    fun list(c: Context): List<Profile> {
        val raw = sp(c).getString("profiles", null)
        if (raw == null) {
            // ترحيل: لو فيه إعداد قائم ولا توجد ملفات محفوظة → حوّله إلى ملف واحد أول.
            if (Prefs.isConfigured(c)) {
                val first = Profile("p1", "الأساسي", Prefs.mode(c), Prefs.server(c),
                    Prefs.user(c), Prefs.pass(c), Prefs.m3u(c))
                // The list is saved before activeProfile is set, so p1 is both stored and active.
                // From then on the profiles key exists, so this migration does not run again.
                save(c, listOf(first))
                sp(c).edit().putString("activeProfile", "p1").apply()
                return listOf(first)
            }
            return emptyList()
        }
        // Unparseable JSON yields an empty list rather than an exception.
        return try { val a = JSONArray(raw); (0 until a.length()).map { Profile.from(a.getJSONObject(it)) } }
        catch (e: Exception) { emptyList() }
    }

    private fun save(c: Context, l: List<Profile>) {
        val a = JSONArray(); l.forEach { a.put(it.toJson()) }
        sp(c).edit().putString("profiles", a.toString()).apply()
    }

    fun activeId(c: Context): String = sp(c).getString("activeProfile", "") ?: ""

    fun counts(c: Context, id: String): List<Long>? {
        // The value holds channels, movies, series and a millisecond timestamp, joined by commas.
        val v = sp(c).getString("cnt_$id", null) ?: return null
        val p = v.split(',').mapNotNull { it.toLongOrNull() }
        // mapNotNull drops parts that do not parse, so one bad field makes the size check fail.
        // For example, "10,x,3,5" gives three numbers and returns null.
        return if (p.size == 4) p else null   // [قنوات، أفلام، مسلسلات، آخر تحديث]
    }

    fun setCounts(c: Context, id: String, ch: Int, mv: Int, sr: Int) {
        sp(c).edit().putString("cnt_$id", "$ch,$mv,$sr,${System.currentTimeMillis()}").apply()
    }

    /** فعّل ملفاً: حمّل بياناته إلى الإعداد النشط ثم زامن. */
    fun activate(c: Context, id: String) {
        // An unknown id returns here without changing the active setup or syncing.
        val p = list(c).find { it.id == id } ?: return
        sp(c).edit()
            .putString("activeProfile", id).putString("mode", p.mode).putString("server", p.server)
            .putString("user", p.user).putString("pass", p.pass).putString("m3u", p.m3u).apply()
        // apply updates the in-memory preferences at once, so the sync sees the new account.
        Repo.sync(c)
    }

    fun remove(c: Context, id: String) {
        val rest = list(c).filter { it.id != id }
        save(c, rest)
        sp(c).edit().remove("cnt_$id").apply()
        // Removing a profile that is not active leaves the active setup alone. Removing the active
        // one switches to the first remaining profile in list order.
        if (activeId(c) == id) {
            if (rest.isNotEmpty()) activate(c, rest.first().id)
            else startNew(c)   // ما بقى ملفات → أفرّغ الإعداد النشط
        }
    }

    fun rename(c: Context, id: String, name: String) {
        // A blank or whitespace-only name keeps the old one. An unknown id changes nothing, but
        // the list is still rewritten.
        val nl = list(c).map { if (it.id == id) it.copy(name = name.trim().ifEmpty { it.name }) else it }
        save(c, nl)
    }

    /** حالة «جديد»: مسح الإعداد النشط — لا يمسح الملفات المحفوظة. */
    fun startNew(c: Context) {
        // mode falls back to xtream rather than to an empty value.
        sp(c).edit()
            .putString("activeProfile", "").putString("mode", "xtream")
            .putString("server", "").putString("user", "").putString("pass", "").putString("m3u", "")
            .apply()
        Repo.clear()
    }

    /**
     * يحفظ الإعداد النشط في ملفه، وإن لم يوجد ملف نشط ينشئ ملفاً جديداً بمعرّف جديد
     * واسم افتراضي (الأساسي / الاحتياطي / الثالث…).
     */
    fun syncActive(c: Context) {
        if (!Prefs.isConfigured(c)) return            // ما فيه إعداد شغال → لا شيء
        val l = list(c).toMutableList()
        val id = activeId(c)
        val idx = l.indexOfFirst { it.id == id }
        // A missing or stale active id, such as the empty one left by startNew, makes this add a
        // new profile. With p1 and p3 stored, it gets id p2 and the first unused default name.
        val name = if (idx >= 0) l[idx].name else defaultName(l)
        val newId = if (idx >= 0) id else newId(l)
        // The new id is recorded as active before saving, so later calls update this profile
        // instead of adding another.
        if (idx < 0) sp(c).edit().putString("activeProfile", newId).apply()
        val p = Profile(newId, name, Prefs.mode(c), Prefs.server(c), Prefs.user(c), Prefs.pass(c), Prefs.m3u(c))
        if (idx >= 0) l[idx] = p else l.add(p)
        save(c, l)
    }

    /** اسم افتراضي لملف جديد: أول اسم غير مستخدم من الأسماء الثلاثة، وإلا «اشتراك N». */
    fun defaultName(l: List<Profile>): String =
        listOf("الأساسي", "الاحتياطي", "الثالث").firstOrNull { a -> l.none { it.name == a } }
            ?: "اشتراك ${l.size + 1}"

    /**
     * Picks the lowest unused id from p1 to p99. first throws NoSuchElementException if all 99 are
     * taken.
     */
    private fun newId(l: List<Profile>): String =
        (1..99).map { "p$it" }.first { id -> l.none { it.id == id } }
}
