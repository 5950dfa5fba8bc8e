package com.dalvilia.iptv

/** A live channel; streamId is set for Xtream channels, which have an EPG. */
data class Channel(val name: String, val url: String, val logo: String?, val group: String, val streamId: String? = null)
