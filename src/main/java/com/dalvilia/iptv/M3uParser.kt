/*
 * Turns M3U text into entries by remembering the last #EXTINF line and pairing it with the next
 * non-comment line, which is taken as the URL. Lines are trimmed and blank ones skipped. A URL
 * with no pending #EXTINF is dropped, and each #EXTINF is used at most once.
 */
package com.dalvilia.iptv

import java.io.BufferedReader

/** Reads an M3U playlist: each #EXTINF line names the URL on the next line. */
object M3uParser {
    data class Entry(val name: String, val url: String, val logo: String?, val group: String, val isMovie: Boolean, val isSeries: Boolean)

    private val attr = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(r: BufferedReader): List<Entry> {
        val out = ArrayList<Entry>()
        var info: String? = null
        r.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            if (line.startsWith("#EXTINF")) info = line
            else if (!line.startsWith("#") && info != null) {
                // Attributes are read only from the text before the first comma and the title from
                // the text after it. With no comma, the whole line is the head and the name falls
                // back to tvg-name, then to the URL.
                val head = info!!.substringBefore(',', info!!)
                val attrs = attr.findAll(head).associate { it.groupValues[1] to it.groupValues[2] }
                val name = info!!.substringAfter(',', "").trim().ifEmpty { attrs["tvg-name"] ?: line }
                val path = line.substringBefore('?').lowercase()
                out += Entry(name, line, attrs["tvg-logo"]?.ifEmpty { null }, attrs["group-title"] ?: "",
                    "/movie/" in path, "/series/" in path)
                info = null
            }
        }
        return out
    }
}
