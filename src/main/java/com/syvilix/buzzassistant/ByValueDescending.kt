/*
 * Orders map entries by Long value, largest first, by swapping the arguments.
 */
package com.syvilix.buzzassistant

internal class ByValueDescending : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int {
        return compareValues(b.value, a.value)
    }
}
