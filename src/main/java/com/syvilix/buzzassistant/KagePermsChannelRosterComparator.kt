/*
 * Orders map entries by their value's position in order. Values missing from order get index -1
 * and sort first.
 */
package com.syvilix.buzzassistant

/** 按 role 在 order 里的位置排序。*/
class KagePermsChannelRosterComparator(private val order: List<String>) : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int =
        compareValues(order.indexOf(a.value), order.indexOf(b.value))
}
