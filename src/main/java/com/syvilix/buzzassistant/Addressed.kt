package com.syvilix.buzzassistant

/**
 * A buzz split into its `@mention`s and the text they're attached to.
 */
data class Addressed(val mentions: List<String>, val text: String)
