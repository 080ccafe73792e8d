package com.syvilix.desktop

// A returned draft's text together with its error message.
data class ReturnedDraft(val text: String, val error: String)
