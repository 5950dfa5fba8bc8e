/*
 * Builds and configures the app's player and supports the playback screen around it. build sets
 * language and tunnel choices from Prefs, copies Net.workingUa into its request settings once,
 * picks buffer limits for live or on-demand use and the big-buffer preference, and returns a fresh
 * player on every call. item turns a URL into a media item with a type guessed from its path.
 * quality and audioTracks turn the formats a player reports into display labels. matchFrameRate
 * sets the window's preferred display mode and resetFrameRate clears it again.
 */
package com.dalvilia.iptv

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.ExoPlayer

object PlayerKit {

    fun build(c: Context, tunnel: Boolean, live: Boolean = false): ExoPlayer {
        val ts = DefaultTrackSelector(c)
        val params = ts.buildUponParameters()
        if (tunnel) params.setForceHighestSupportedBitrate(true)
        params.setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
        params.setExceedVideoConstraintsIfNecessary(true)
        params.setExceedRendererCapabilitiesIfNecessary(true)
        // تفضيل لغة الصوت المختارة في الإعدادات (عربي أو إنجليزي)
        val pref = Prefs.audioLang(c)
        // An empty preference leaves the language setting untouched; "ar" picks the Arabic
        // synonyms and any other non-empty value falls back to the English set.
        if (pref.isNotEmpty()) {
            val syns = if (pref == "ar") arrayOf("ar", "ara", "arabic") else arrayOf("en", "eng", "english")
            params.setPreferredAudioLanguages(*syns)
        }
        // Taken from the tunnel and enhance preferences rather than the tunnel argument: true only
        // when tunnel is on and enhance is off.
        params.setTunnelingEnabled(Prefs.tunnel(c) && !Prefs.enhance(c))
        ts.setParameters(params.build())

        val http = DefaultHttpDataSource.Factory()
        // Read once here, so a later change of Net.workingUa does not reach a player that is
        // already built.
        http.setUserAgent(Net.workingUa)
        http.setAllowCrossProtocolRedirects(true)
        http.setConnectTimeoutMs(15000)
        http.setReadTimeoutMs(20000)
        http.setKeepPostFor302Redirects(true)
        val extractors = DefaultExtractorsFactory()
        synchronized(extractors) {
            extractors.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
        }
        extractors.setConstantBitrateSeekingEnabled(true)
        val mf = DefaultMediaSourceFactory(DefaultDataSource.Factory(c, http), extractors)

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
            DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(minB, maxB, 2000, 4000)
                .setTargetBufferBytes(if (big) 201326592 else -1).setPrioritizeTimeOverSizeThresholds(true).build()
        } else {
            // On-demand, big raises minBufferMs 5000→12000, maxBufferMs 15000→40000, the start
            // value 1000→1500 and the rebuffer value 2000→3000; the sixth argument stays -1 and
            // the last argument is big, where live always passes true.
            val minB = if (big) 12000 else 5000
            val maxB = if (big) 40000 else 15000
            val playB = if (big) 1500 else 1000
            val rebufB = if (big) 3000 else 2000
            DefaultLoadControl.Builder().setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(minB, maxB, playB, rebufB)
                .setTargetBufferBytes(-1).setPrioritizeTimeOverSizeThresholds(big).build()
        }

        val rf = DefaultRenderersFactory(c)
        rf.setEnableDecoderFallback(true)
        rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        val playerBuilder = ExoPlayer.Builder(c, rf)
        playerBuilder.setTrackSelector(ts)
        playerBuilder.setMediaSourceFactory(mf)
        playerBuilder.setLoadControl(load)
        playerBuilder.setSeekBackIncrementMs(10000L)
        playerBuilder.setSeekForwardIncrementMs(10000L)
        playerBuilder.setAudioAttributes(AudioAttributes.DEFAULT, true)
        return playerBuilder.build()
    }

    // تفكيك رابط بسرعة: كشف M3U8 بلا قراءة المحتوى عند الإمكان
    fun item(url: String): MediaItem {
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
        // The mime is the guessed one, null when no extension matched.
        return MediaItem.Builder().setUri(uri).setMimeType(mime).build()
    }

    // تحديث مرئي لمعلومات الجودة الحقيقية أثناء التشغيل
    fun quality(r: Format?): String {
        // The grade uses r.height alone: 1080 gives "Full HD", 720 gives "HD", 699 gives "SD". For
        // example, width 1920, height 1080, frameRate 25 and bitrate 4500000 give "Full HD • 1920×1080 • 25fps •
        // 4500 kbps".
        if (r == null || r.height <= 0) return "جاري التحميل..."
        val res = when {
            r.height >= 4000 -> "8K"
            r.height >= 2000 -> "4K Ultra HD"
            r.height >= 1400 -> "2K QHD"
            r.height >= 1000 -> "Full HD"
            r.height >= 700  -> "HD"
            else        -> "SD"
        }
        val fp = if (r.frameRate > 0f) " • ${r.frameRate.toInt()}fps" else ""
        // Integer division: r.bitrate of 999 shows as "0 kbps", and a zero or negative r.bitrate drops the
        // part.
        val kb = if (r.bitrate > 0) " • ${r.bitrate/1000} kbps" else ""
        return "$res • ${r.width}×${r.height}$fp$kb"
    }

    /**
     * group and index point back to the track within its group, and selected is a snapshot of
     * g.isTrackSelected(i) taken when the list was built.
     */
    data class AudioTrack(val label: String, val group: Tracks.Group, val index: Int, val selected: Boolean)

    // قائمة المسارات الصوتية (اللغات) المتوفرة في البث الحالي
    fun audioTracks(p: ExoPlayer): List<AudioTrack> {
        val list = mutableListOf<AudioTrack>()
        for (g in p.currentTracks.groups) {
            if (g.type != C.TRACK_TYPE_AUDIO) continue   // مجموعات الصوت فقط
            for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                val language = f.language
                // Only the first two letters are matched: "ara" becomes "ar" and shows عربي, "und"
                // becomes "un" and gets no name, and "deu" falls to the else branch and shows
                // "DEU".
                val lang = language?.lowercase()?.take(2)
                val name = when (lang) {
                    "ar" -> "عربي"; "en" -> "English"; "tr" -> "Türkçe"; "fr" -> "Français"; "es" -> "Español"; null, "un", "nd", "" -> null
                    else -> language.uppercase()
                }
                // A non-blank f.label wins over the language name; when both are missing the label is
                // only the numbered prefix.
                val labelBase = f.label?.takeIf { it.isNotBlank() } ?: name
                val ch = f.channelCount
                // Six or more channels get the 5.1 tag and exactly two get the stereo tag; one or
                // three to five channels get no tag.
                val chTag = when { ch >= 6 -> " • 5.1"; ch == 2 -> " • ستيريو"; else -> "" }  // وسم القنوات
                // The number counts across all audio groups, so the third audio track found
                // overall becomes "الصوت 3" even if it is first in its group.
                val label = "الصوت ${list.size + 1}" + (labelBase?.let { " – $it" } ?: "") + chTag +
                    (if (g.isTrackSupported(i)) "" else " (غير مدعوم)")   // تنبيه بدل إخفاء الخيار
                list += AudioTrack(label, g, i, g.isTrackSelected(i))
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
