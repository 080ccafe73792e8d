/*
 * Maps an index to contentType of items[index]; an out-of-range index throws.
 */
package com.syvilix.desktop

private class ItemContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
) : (Int) -> Any? {
    private val contentType = contentType
    private val items = items
    override fun invoke(index: Int): Any? = contentType(items[index])
}
