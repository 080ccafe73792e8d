package com.syvilix.buzzassistant.ui

/** A selectable permissions option: its id and its label. */
data class PermsChoice(val id: String, val label: String)
