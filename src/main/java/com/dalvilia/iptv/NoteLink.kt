package com.dalvilia.iptv

/** A shared note or link: downloads its text and reads the subscription details from it. */
object NoteLink {
    fun resolve(link: String): CredParser.Result? {
        val url = link.trim().let { if (it.startsWith("http")) it else "https://$it" }
        return CredParser.parse(Net.get(url))
    }
}
