package com.syvilix.desktop

class IndexedItemType(private val items: List<Any?>): (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(p1: Int): Any? {
        // Reads the item only for the index bounds check; the result is discarded.
        items[p1]
        return null
    }
}
