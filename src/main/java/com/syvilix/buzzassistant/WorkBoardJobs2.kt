package com.syvilix.buzzassistant

/** Yields nothing for any key. */
internal val WORKBOARD_JOBS: (String) -> Nothing? = { null }
