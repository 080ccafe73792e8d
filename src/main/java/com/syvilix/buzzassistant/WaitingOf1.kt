package com.syvilix.buzzassistant

/** Yields nothing for any key. */
internal val WAITING_OF: (String) -> Nothing? = { null }
