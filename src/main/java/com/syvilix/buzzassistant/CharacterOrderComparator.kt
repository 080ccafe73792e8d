/*
 * Orders strings by the character Office.characterOf gives each, via the supplied comparator.
 */
package com.syvilix.buzzassistant

/** 按 Office.characterOf 得到的角色比较,角色的序由调用方给的比较器决定。 */
class CharacterOrderComparator(private val comparator: Comparator<String>) : Comparator<String> {
    /**
     * Strings mapping to one character compare equal.
     */
    override fun compare(a: String, b: String): Int =
        comparator.compare(Office.characterOf(a), Office.characterOf(b))
}
