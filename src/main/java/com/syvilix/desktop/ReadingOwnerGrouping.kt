package com.syvilix.desktop

import kotlin.collections.Grouping

/** Pairs keyed by the owner the watch records for their first value; unowned ones fall under "". */
private class ReadingOwnerGrouping(private val source: Iterable<Pair<Int, Long>>, private val watch: MemoryWatch) :
    Grouping<Pair<Int, Long>, String> {
    override fun sourceIterator() = source.iterator()
    /**
     * Every pair whose first value has no recorded owner lands in the single "" group.
     */
    override fun keyOf(element: Pair<Int, Long>) = watch.owners[element.first].orEmpty()
}
