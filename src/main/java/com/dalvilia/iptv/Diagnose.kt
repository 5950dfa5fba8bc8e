/*
 * Runs connection checks in a fixed order and returns one Item per check: general internet
 * reachability, whether a subscription is saved, then either the playlist link or the Xtream
 * server, credentials, connection count and a rough download speed. When a check that later steps
 * depend on fails, run returns the list built so far. Every check except the saved-subscription
 * one is timed with timed.
 */
package com.dalvilia.iptv

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/** تشخيص الاتصال: هل الإنترنت موجود + هل السيرفر يستجيب + قياس سرعة تقريبية. */
object Diagnose {
    data class Item(val ok: Boolean, val name: String, val value: String, val warn: Boolean = false)

    /** يقيس زمن تنفيذ كتلة بالمللي ثانية. */
    private fun timed(block: () -> Unit): Long {
        /**
         * Integer division truncates to whole milliseconds, so anything under 1 ms reports 0.
         */
        val t = System.nanoTime(); block(); return (System.nanoTime() - t) / 1_000_000
    }

    fun run(c: Context): List<Item> {
        val out = mutableListOf<Item>()

        // 1) إنترنت عام
        try {
            val ms = timed { Net.get("http://connectivitycheck.gstatic.com/generate_204") }
            out += Item(true, "الإنترنت عندك", "$ms ms")
        } catch (e: Exception) {
            out += Item(false, "الإنترنت عندك", "لا يوجد اتصال")
        }

        // 2) مضاف اشتراك؟
        if (!Prefs.isConfigured(c)) {
            out += Item(false, "الاشتراك", "ما فيه اشتراك مضاف")
            return out
        }

        if (Prefs.mode(c) != "xtream") {
            // Only the first line is read, so the time covers connecting plus the first line, not
            // the whole playlist.
            try { val ms = timed { Net.fetch(Prefs.m3u(c)) { it.readLine() } }; out += Item(true, "رابط القائمة يستجيب", "$ms ms") }
            catch (e: Exception) { out += Item(false, "رابط القائمة يستجيب", e.message ?: "لا") }
            return out
        }

        // 3) السيرفر يستجيب؟
        val base = Xtream.cleanBase(Prefs.server(c))
        val q = "username=${Net.enc(Prefs.user(c))}&password=${Net.enc(Prefs.pass(c))}"
        var body = ""
        try {
            // body is set inside the lambda so step 4 can parse the same response without fetching
            // it again.
            val ms = timed { body = Net.get("$base/player_api.php?$q") }
            out += Item(true, "السيرفر يستجيب", "$ms ms")
        } catch (e: Net.HttpError) {
            out += Item(false, "السيرفر يستجيب", "رفض الاتصال (HTTP ${e.code})")
            return out
        } catch (e: Exception) {
            out += Item(false, "السيرفر يستجيب", "لا يستجيب — جرّب لاحقاً أو تأكد من الرابط")
            return out
        }

        // 4) المصادقة + الحالة + عدد الأجهزة المسموح
        val ui = try { JSONObject(body).optJSONObject("user_info") } catch (_: Exception) { null }
        // A missing auth field defaults to 1, so only an explicit 0 fails; an unparseable body or
        // a missing user_info also fails.
        if (ui == null || ui.optInt("auth", 1) == 0) {
            out += Item(false, "اسم المستخدم وكلمة المرور", "غير صحيحة"); return out
        }
        val status = ui.optString("status")
        out += if (status.equals("Active", true))
            Item(true, "اسم المستخدم وكلمة المرور", "صحيحة • الاشتراك فعّال")
        else Item(false, "حالة الاشتراك", status)

        // عدد الأجهزة المسموح
        val active = ui.optString("active_cons").toIntOrNull()
        val max = ui.optString("max_connections").toIntOrNull()
        // Skipped when either value is not numeric or max is 0; for example, 2 of 2 is flagged as
        // a warning.
        if (active != null && max != null && max > 0) {
            if (active >= max) out += Item(false, "عدد الأجهزة المسموح", "$active من $max — أغلق جهاز ثاني", true)
            else out += Item(true, "عدد الأجهزة المسموح", "$active من $max")
        }

        // 5) سرعة تقريبية من السيرفر: نقرأ قائمة البث (تنزيل) ونقيس
        try {
            var got = 0L
            val ms = timed { got = Net.fetch("$base/player_api.php?$q&action=get_live_streams") { r ->
                val b = CharArray(16384); var n: Int; var s = 0L
                while (r.read(b).also { n = it } >= 0) s += n; s } }
            // Counts characters rather than bytes, so the figure is approximate: 1,000,000 chars
            // in 2000 ms gives 8,000,000/1000/2000 = 4.0 Mbps.
            val mbps = if (ms > 0) got * 8.0 / 1000.0 / ms else 0.0
            // Below 2.0 Mbps the row is both not ok and warned; if the download throws, no speed
            // row is added.
            out += Item(mbps >= 2.0, "سرعة التحميل من السيرفر", "%.1f Mbps".format(Locale.US, mbps), mbps < 2.0)
        } catch (_: Exception) {}

        return out
    }
}
