package com.syvilix.buzzassistant

/** A link preview card. */
data class Preview(
    val url: String,
    val site: String,
    val title: String,
    val description: String?,
    val image: String?,
)
