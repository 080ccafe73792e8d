/*
 * Groups pixel ints by their low 24 RGB bits, so alpha-only differences share a key.
 */
package com.syvilix.buzzassistant

import kotlin.collections.Grouping

/** 按像素颜色(去掉 alpha, 只留 RGB)分组 */
class OfficeSpriteBackgroundGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: Int) = element and 0xFFFFFF
}
