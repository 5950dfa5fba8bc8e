package com.dalvilia.iptv

/** Item genérico para la grilla de posters. */
data class PosterItem(
    val title: String,
    val image: String?,
    val rating: String,
    val key: String,        // clave de favoritos
    val progress: Int = 0,  // progreso visto (barra de progreso)
    val sub: String = ""    // línea bajo el título
)
