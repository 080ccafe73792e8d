/*
 * Returns the sum of its two Int arguments; on overflow the result wraps around.
 */
package com.syvilix.buzzassistant

internal object OlderPageSum : (Int, Int) -> Int {
    override fun invoke(n: Int, p: Int): Int = n + p
}
