package com.syvilix.buzzassistant.ui

/** One quota tile: label, value, subtitle, level and an optional used amount. */
data class QuotaTile(val label: String, val value: String, val sub: String, val level: Int, val used: Float? = null)
