/*
 * Maps an index to the key of items[index]; indexes outside the list throw.
 */
package com.syvilix.desktop

private class ItemKeyAt(
    key: (Any?) -> Any,
    items: List<Any?>,
) : (Int) -> Any {
    private val key = key
    private val items = items
    override fun invoke(index: Int): Any = key(items[index])
}
