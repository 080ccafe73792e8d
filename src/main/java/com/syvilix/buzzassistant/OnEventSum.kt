/*
 * Returns the sum of its two Int arguments; on overflow the result wraps around.
 */
package com.syvilix.buzzassistant

internal object OnEventSum : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
