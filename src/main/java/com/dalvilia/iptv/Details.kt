/*
 * Holds the descriptive text, images and season-grouped episodes of one title.
 */
package com.dalvilia.iptv

/**
 * The LinkedHashMap keeps seasons in insertion order; backdrop and poster may be null, and omitted
 * text fields default to empty strings.
 */
data class Details(
        val plot: String,
        val meta: String,
        val rating: String,
        val backdrop: String?,
        val poster: String?,
        val seasons: LinkedHashMap<String, List<Episode>> = linkedMapOf(),
        val year: String = "",
        val genre: String = "",
        val cast: String = "",
        val director: String = "",
        val trailer: String = "",
        val duration: String = ""
)
