package com.dalvilia.iptv

/** A movie or series entry. */
data class Vod(
    val id: String,
    val name: String,
    val poster: String?,
    val rating: String,
    val group: String,
    val url: String,
    /** When the entry was added. */
    val added: Long = 0L
)
