/*
 * Holds one series entry. episodes defaults to null and added defaults to 0.
 */
package com.dalvilia.iptv

data class Series(
    val id: String, val name: String, val cover: String?,
    val rating: String, val group: String, val plot: String = "",
    val episodes: List<Episode>? = null,
    val added: Long = 0                    // تاريخ الإضافة
)
