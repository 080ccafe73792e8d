package com.syvilix.desktop

/** Sum of two counts, as a function reference. */
private val askAgainN: (Int, Int) -> Int = Int::plus
