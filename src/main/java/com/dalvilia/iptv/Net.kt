/*
 * Fetches text over HTTP, following redirects by hand and retrying the same URL with other
 * User-Agent strings when the server answers with one of a fixed set of refusal codes. fetch runs
 * the retry loop and calls open for each attempt, and open resolves the redirects. The first agent
 * whose body is read in full is stored in workingUa, so later fetches, and PlayerKit when it
 * builds a player, start with it.
 */
package com.dalvilia.iptv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Net {
    const val UA = "VLC/3.0.20 LibVLC/3.0.20"
    private val agents = listOf(UA, "okhttp/4.12.0", "IPTVSmartersPro", "Mozilla/5.0 (Linux; Android 12; TV) AppleWebKit/537.36")

    /**
     * Volatile so a value written by one thread's fetch is seen by other threads; it changes only
     * after a body was read to the end.
     */
    @Volatile var workingUa: String = UA

    class HttpError(val code: Int) : IOException("HTTP $code")

    private fun open(url: String, ua: String): HttpURLConnection {
        var target = URL(url.trim())
        var hops = 0
        while (true) {
            val c = (target.openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", ua)
                setRequestProperty("Accept", "*/*")
                connectTimeout = 20000
                readTimeout = 120000
                instanceFollowRedirects = false
            }
            val code = c.responseCode
            // A non-3xx code, or a redirect reached after six hops, ends the loop, and only 200 is
            // returned: a 204, or a seventh redirect (hops already 6), throws HttpError.
            if (code !in 300..399 || hops >= 6) {
                if (code != 200) { c.disconnect(); throw HttpError(code) }
                return c
            }
            val loc = c.getHeaderField("Location")
            c.disconnect()
            if (loc == null) throw IOException("HTTP $code")
            target = URL(target, loc); hops++      // يتبع التحويلات يدوياً (يدعم النسبية)
        }
    }

    fun <T> fetch(url: String, read: (java.io.BufferedReader) -> T): T {
        // ابدأ بالـ UA الذي نجح آخر مرة، ثم بقية الـ UAs
        val order = listOf(workingUa) + agents.filter { it != workingUa }
        var last: HttpError? = null
        for (ua in order) {
            try {
                val c = open(url, ua)
                try {
                    // The reader is closed by use even when read throws, and then workingUa keeps
                    // its old value.
                    val res = c.inputStream.reader(Charsets.UTF_8).buffered(65536).use(read)
                    workingUa = ua   // ✅ التذكّر
                    return res
                } finally { c.disconnect() }
            } catch (e: HttpError) {
                last = e
                // A code outside this list, e.g. 404, stops all attempts at once. A listed code
                // such as 403 moves on to the next agent.
                if (e.code !in listOf(401, 403, 405, 406, 444, 451, 456, 503, 520, 884))
                    throw e          // ليست خطأ صد → لا داعي لإعادة المحاولة
            }
        }
        // Reached only after every agent got a listed code, so the error thrown carries the code
        // of the last agent tried; other IOExceptions leave the loop directly.
        throw last ?: IOException("تعذر الاتصال")
    }
    fun get(url: String) = fetch(url) { it.readText() }
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
