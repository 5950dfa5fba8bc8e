package com.dalvilia.iptv

/** A category row; header rows (count -1) only title a block. */
data class CatItem(val key: String, val label: String, val count: Int, val header: Boolean = false)
