package com.syvilix.buzzassistant

/** A staff group DM: its [id], its [members] and a timestamp [at]. */
data class StaffDm(val id: String, val members: List<String>, val at: Long)
