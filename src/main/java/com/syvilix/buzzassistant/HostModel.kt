package com.syvilix.buzzassistant

/**
 * A selectable model that answers here. `id` is the addressable name, `label`
 * the human-readable string. Plain data, no secrets.
 */
data class HostModel(val id: String, val label: String)
