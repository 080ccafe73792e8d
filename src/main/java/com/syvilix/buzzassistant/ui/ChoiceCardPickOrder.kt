package com.syvilix.buzzassistant.ui

/** 按 key 升序比较 picks 的条目。 */
internal class ChoiceCardPickOrder<T> : Comparator<Map.Entry<Int, T>> {
    /**
     * Orders by question index only; values never compared, so T needs no ordering.
     */
    override fun compare(a: Map.Entry<Int, T>, b: Map.Entry<Int, T>) = compareValues(a.key, b.key)
}
