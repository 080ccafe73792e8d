package com.syvilix.buzzassistant

// A finished agent turn: which agent answered and when the turn ended (seconds).
data class Turn(val agent: String, val endSec: Long)
