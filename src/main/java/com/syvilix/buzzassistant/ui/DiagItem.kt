package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.PlanUsage

/** One diagnostics row: what is checked, its current state, and a light. */
data class DiagItem(val what: String, val state: String, val light: PlanUsage.Light)
