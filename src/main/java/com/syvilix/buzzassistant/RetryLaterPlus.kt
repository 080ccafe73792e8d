package com.syvilix.buzzassistant

// Adds two retry counts; used when merging attempt counters.
internal val addRetryCount: (Int, Int) -> Int = Int::plus
