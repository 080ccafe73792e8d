package com.syvilix.desktop

/** A shown message: its sender, optional channel it came via, and body. */
data class Shown(val sender: String, val via: String?, val body: String)
