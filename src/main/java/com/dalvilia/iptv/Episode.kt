package com.dalvilia.iptv

/** حلقة واحدة من مسلسل. */
data class Episode(
    val id: String,
    val title: String,
    val season: String,
    val num: Int,
    val url: String,
    val image: String?,
    val duration: String
)
