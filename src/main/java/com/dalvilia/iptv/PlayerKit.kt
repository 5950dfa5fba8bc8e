/*
 * Builds and configures the app's player and supports the playback screen around it. build sets
 * language and tunnel choices from Prefs, copies Net.workingUa into its request settings once,
 * picks buffer limits for live or on-demand use and the big-buffer preference, and returns a fresh
 * player on every call. item turns a URL into a media item with a type guessed from its path.
 * quality and audioTracks turn the formats a player reports into display labels. matchFrameRate
 * sets the window's preferred display mode and resetFrameRate clears it again.
 */
package com.dalvilia.iptv

import S.C_2
import S.F_2
import S.I_2
import S.L_2
import S.l0_2
import S.n0_2
import V.m_2
import Z.E_2
import Z.o_2
import o0.j_2
import z1.h0_2
import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.ExoPlayer
import java.util.Collections

object PlayerKit {

    fun build(c: Context, tunnel: Boolean, live: Boolean = false): ExoPlayer {
        val ts = o0.p_2(c)
        val params = o0.i_2(ts.e())
        if (tunnel) params.z = true
        params.f(Int.MAX_VALUE, Int.MAX_VALUE)
        params.C = true
        params.N = true
        // تفضيل لغة الصوت المختارة في الإعدادات (عربي أو إنجليزي)
        val pref = Prefs.audioLang(c)
        // An empty preference leaves the language setting untouched; "ar" picks the Arabic
        // synonyms and any other non-empty value falls back to the English set.
        if (pref.isNotEmpty()) {
            val syns = if (pref == "ar") arrayOf("ar", "ara", "arabic") else arrayOf("en", "eng", "english")
            params.n = l0_2.c(syns.copyOf())
        }
        // Taken from the tunnel and enhance preferences rather than the tunnel argument: true only
        // when tunnel is on and enhance is off.
        params.O = Prefs.tunnel(c) && !Prefs.enhance(c)
        ts.j(j_2(params))

        val http = X.q_2()
        // Read once here, so a later change of Net.workingUa does not reach a player that is
        // already built.
        http.m = Net.workingUa
        http.p = true
        http.n = 15000
        http.o = 20000
        http.q = true
        val extractors = s0.l_2()
        synchronized(extractors) {
            extractors.m = 9
        }
        extractors.c()
        val mf = l0.q_2(A.c_2(c, http), extractors)

        // مخزن مؤقت أوسع عند التفعيل
        val big = Prefs.bigBuffer(c)
        // كل فرع يتحقق أولاً من تناسق حدود المخزن قبل إنشائه
        val load = if (live) {
            // Live with big on keeps minBufferMs 40000 and maxBufferMs 120000, otherwise 20000 and
            // 60000; the start and rebuffer values stay 2000 and 4000, and the sixth argument is
            // 201326592 only when big is on.
            val minB = if (big) 40000 else 20000
            val maxB = if (big) 120000 else 60000
            // The checks follow the constructor's argument order: both thresholds against 0, then
            // minB against each threshold, then maxB against minB, e.g. 20000 ≥ 4000 and 60000 ≥
            // 20000.
            Z.l_2.a(2000, 0, "bufferForPlaybackMs", "0")
            Z.l_2.a(4000, 0, "bufferForPlaybackAfterRebufferMs", "0")
            Z.l_2.a(minB, 2000, "minBufferMs", "bufferForPlaybackMs")
            Z.l_2.a(minB, 4000, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
            Z.l_2.a(maxB, minB, "maxBufferMs", "minBufferMs")
            Z.l_2(p0.d_2(), minB, maxB, 2000, 4000, if (big) 201326592 else -1, true)
        } else {
            // On-demand, big raises minBufferMs 5000→12000, maxBufferMs 15000→40000, the start
            // value 1000→1500 and the rebuffer value 2000→3000; the sixth argument stays -1 and
            // the last argument is big, where live always passes true.
            val minB = if (big) 12000 else 5000
            val maxB = if (big) 40000 else 15000
            val playB = if (big) 1500 else 1000
            val rebufB = if (big) 3000 else 2000
            Z.l_2.a(playB, 0, "bufferForPlaybackMs", "0")
            Z.l_2.a(rebufB, 0, "bufferForPlaybackAfterRebufferMs", "0")
            Z.l_2.a(minB, playB, "minBufferMs", "bufferForPlaybackMs")
            Z.l_2.a(minB, rebufB, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
            Z.l_2.a(maxB, minB, "maxBufferMs", "minBufferMs")
            Z.l_2(p0.d_2(), minB, maxB, playB, rebufB, -1, big)
        }

        val rf = o_2(c)
        rf.d = true
        rf.c = 2
        val playerBuilder = Z.r_2(c, rf)
        // Each assignment follows a call m_2.l(!playerBuilder.w), and w is set to true only after
        // the last one, so every setting is made while w is still false.
        m_2.l(!playerBuilder.w)
        playerBuilder.e = Z.q_2(1, ts)
        m_2.l(!playerBuilder.w)
        playerBuilder.d = Z.q_2(2, mf)
        m_2.l(!playerBuilder.w)
        playerBuilder.f = Z.q_2(0, load)
        m_2.l(!playerBuilder.w)
        playerBuilder.p = 10000L
        m_2.l(!playerBuilder.w)
        playerBuilder.q = 10000L
        m_2.l(!playerBuilder.w)
        playerBuilder.l = true
        m_2.l(!playerBuilder.w)
        playerBuilder.w = true
        return E_2(playerBuilder)
    }

    // تفكيك رابط بسرعة: كشف M3U8 بلا قراءة المحتوى عند الإمكان
    fun item(url: String): I_2 {
        val clipping = S.x_2()
        val drm = S.A_2()
        val subtitles = h0_2.p
        val liveConfig = C_2()
        val requestMetadata = F_2.a
        val uri = Uri.parse(url)
        // The query is dropped and case ignored before matching, so ".../Index.M3U8?token=x"
        // counts as HLS; since ".m3u8" is checked first and anywhere in the path, it wins over a
        // path that ends in ".mpd".
        val path = url.substringBefore('?').lowercase()
        val mime = when {
            path.endsWith(".m3u8") || path.contains(".m3u8") -> "application/x-mpegURL"
            path.endsWith(".mpd") -> "application/dash+xml"
            path.endsWith(".ts") -> "video/mp2t"
            else -> null          // كشف تلقائي لاحقاً (قد يقرأ المحتوى)
        }
        m_2.l(drm.b == null || drm.a != null)
        // The second argument is the guessed mime, null when no extension matched.
        val local = if (uri != null) S.E_2(uri, mime, if (drm.a != null) S.B_2(drm) else null,
            Collections.emptyList(), null, subtitles, null, -9223372036854775807L) else null
        return I_2("", S.z_2(clipping), local, S.D_2(liveConfig), L_2.I, requestMetadata)
    }

    // تحديث مرئي لمعلومات الجودة الحقيقية أثناء التشغيل
    fun quality(r: S.r_2?): String {
        // The grade uses r.w alone: r.w 1080 gives "Full HD", 720 gives "HD", 699 gives "SD". For
        // example, r.v 1920, r.w 1080, r.x 25 and r.j 4500000 give "Full HD • 1920×1080 • 25fps •
        // 4500 kbps".
        if (r == null || r.w <= 0) return "جاري التحميل..."
        val res = when {
            r.w >= 4000 -> "8K"
            r.w >= 2000 -> "4K Ultra HD"
            r.w >= 1400 -> "2K QHD"
            r.w >= 1000 -> "Full HD"
            r.w >= 700  -> "HD"
            else        -> "SD"
        }
        val fp = if (r.x > 0f) " • ${r.x.toInt()}fps" else ""
        // Integer division: r.j of 999 shows as "0 kbps", and a zero or negative r.j drops the
        // part.
        val kb = if (r.j > 0) " • ${r.j/1000} kbps" else ""
        return "$res • ${r.v}×${r.w}$fp$kb"
    }

    /**
     * group and index point back to the track within its group, and selected is a snapshot of
     * g.e[i] taken when the list was built.
     */
    data class AudioTrack(val label: String, val group: n0_2, val index: Int, val selected: Boolean)

    // قائمة المسارات الصوتية (اللغات) المتوفرة في البث الحالي
    fun audioTracks(p: ExoPlayer): List<AudioTrack> {
        val list = mutableListOf<AudioTrack>()
        /**
         * Casts to E_2, so an ExoPlayer of another implementation throws ClassCastException here.
         */
        for (g in (p as E_2).w().a) {
            if (g.b.c != 1) continue   // مجموعات الصوت فقط
            for (i in 0 until g.a) {
                val f = g.b.d[i]
                val language = f.d
                // Only the first two letters are matched: "ara" becomes "ar" and shows عربي, "und"
                // becomes "un" and gets no name, and "deu" falls to the else branch and shows
                // "DEU".
                val lang = language?.lowercase()?.take(2)
                val name = when (lang) {
                    "ar" -> "عربي"; "en" -> "English"; "tr" -> "Türkçe"; "fr" -> "Français"; "es" -> "Español"; null, "un", "nd", "" -> null
                    else -> language.uppercase()
                }
                // A non-blank f.b wins over the language name; when both are missing the label is
                // only the numbered prefix.
                val labelBase = f.b?.takeIf { it.isNotBlank() } ?: name
                val ch = f.D
                // Six or more channels get the 5.1 tag and exactly two get the stereo tag; one or
                // three to five channels get no tag.
                val chTag = when { ch >= 6 -> " • 5.1"; ch == 2 -> " • ستيريو"; else -> "" }  // وسم القنوات
                // The number counts across all audio groups, so the third audio track found
                // overall becomes "الصوت 3" even if it is first in its group.
                val label = "الصوت ${list.size + 1}" + (labelBase?.let { " – $it" } ?: "") + chTag +
                    (if (g.d(i)) "" else " (غير مدعوم)")   // تنبيه بدل إخفاء الخيار
                list += AudioTrack(label, g, i, g.e[i])
            }
        }
        // لا نُخفي المعطوب: يظهر بتنبيه «غير مدعوم»
        return list
    }


    /**
     * The tolerance lets fractional rates match, e.g. 23.976 against a 24.0 Hz mode differs by
     * 0.024.
     */
    private fun matchFrameRate_near(r: Float, target: Float) = kotlin.math.abs(r - target) < 0.06f

    fun matchFrameRate(a: Activity, fps: Float): Boolean {
        // A rate of 1 or less counts as unknown and leaves the display unchanged.
        if (fps <= 1f) return false
        val display = a.windowManager.defaultDisplay ?: return false
        val cur = display.mode
        // اختيار وضع عرض بنفس الدقة الفيزيائية للوضع الحالي
        val modes = display.supportedModes.filter { m ->
            m.physicalWidth == cur.physicalWidth && m.physicalHeight == cur.physicalHeight
        }
        // Each step takes the first match in supportedModes order. Example: 24 fps with only 60 Hz
        // modes fails at 24 and 48 and matches at 60 through the 2.5 multiple, which 25 fps never
        // tries.
        val best = modes.firstOrNull { matchFrameRate_near(it.refreshRate, fps) }
            ?: modes.firstOrNull { matchFrameRate_near(it.refreshRate, fps * 2f) } // PAL: 50→100Hz
            ?: modes.firstOrNull { matchFrameRate_near(it.refreshRate, fps * 2.5f) && fps < 25f } // 24→60Hz
            ?: return false
        // Already in the chosen mode: nothing is written and true is still returned.
        if (best.modeId == cur.modeId) return true
        val lp = a.window.attributes
        // The attributes are written back so the window takes the new preferred mode;
        // resetFrameRate undoes this by writing 0.
        lp.preferredDisplayModeId = best.modeId
        a.window.attributes = lp
        return true
    }

    fun resetFrameRate(a: Activity) {
        val lp = a.window.attributes
        // Writes only when a preferred mode is set, so a window with no preference is not updated.
        if (lp.preferredDisplayModeId != 0) {
            lp.preferredDisplayModeId = 0
            a.window.attributes = lp
        }
    }
}
