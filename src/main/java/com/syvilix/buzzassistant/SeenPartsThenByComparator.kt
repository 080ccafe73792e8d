package com.syvilix.buzzassistant

/**
 * Orders by [thisThenBy] first and, where that ties, by the entries' keys
 * in ascending order.
 */
public class SeenPartsThenByComparator<T : Map.Entry<Comparable<*>, Comparable<*>>>(
  private val thisThenBy: Comparator<T>,
) : Comparator<T> {

  /**
   * Breaking ties on the key gives a total order when keys are unique, so equal values still sort
   * the same way each run.
   */
  override fun compare(a: T, b: T): Int {
    val previousCompare = thisThenBy.compare(a, b)
    return if (previousCompare != 0) previousCompare else compareValues(a.key, b.key)
  }
}
