/*
 * Turns a map into a function; unknown keys yield null.
 */
package com.syvilix.buzzassistant

internal class LinkLookup(private val map: Map<String, String>) : (String) -> String? {
    override fun invoke(name: String) = map[name]
}
