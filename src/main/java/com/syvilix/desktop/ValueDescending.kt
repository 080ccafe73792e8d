/*
 * Sorts map entries by their Long value, largest first.
 */
package com.syvilix.desktop

private class ValueDescending<T> : Comparator<Map.Entry<T, Long>> {
    override fun compare(a: Map.Entry<T, Long>, b: Map.Entry<T, Long>) = b.value.compareTo(a.value)
}
