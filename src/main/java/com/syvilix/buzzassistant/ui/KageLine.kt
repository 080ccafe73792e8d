package com.syvilix.buzzassistant.ui

/** One labelled line with a value, an optional fraction, a level and a sub text. */
data class KageLine(
    val label: String,
    val value: String = "",
    val fraction: Float? = null,
    val level: Int = 0,
    val sub: String = "",
)
