package com.dalvilia.iptv

/** عنصر واحد من برنامج (EPG). */
data class EpgItem(
    val start: String,
    val end: String,
    val title: String,
    val now: Boolean      // هل يُبَثّ الآن؟
)
