/*
 * Holds spots by string key, plus per-key Lie values, empty by default.
 */
package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.OfficePlan

data class Spots(val at: Map<String, OfficePlan.Spot>, val lie: Map<String, Lie> = emptyMap())
