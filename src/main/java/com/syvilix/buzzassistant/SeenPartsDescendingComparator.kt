package com.syvilix.buzzassistant

/**
 * Orders map entries by their value, largest first.
 */
public class SeenPartsDescendingComparator<T : Map.Entry<Comparable<*>, Comparable<*>>> : Comparator<T> {

  /**
   * Swapping the arguments reverses natural order; compareValues places null values before others.
   */
  override fun compare(a: T, b: T): Int = compareValues(b.value, a.value)
}
