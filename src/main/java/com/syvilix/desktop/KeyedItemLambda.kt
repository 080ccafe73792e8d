/*
 * Maps a list index to the key computed from that index and its item.
 */
package com.syvilix.desktop

class KeyedItemLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>): (Int) -> Any {
    override fun invoke(p1: Int) = key(p1, items[p1])
}
