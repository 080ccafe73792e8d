package com.syvilix.buzzassistant

/**
 * DM search: the people whose display name contains the query, case-insensitively.
 * Null = no query, everyone is showing.
 */
object DmSearch {
    fun match(people: List<String>, query: String, name: (String) -> String): List<String>? {
        // Whitespace-only queries count as no query and return null, not an empty list.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        return people.filter { name(it).lowercase().contains(q) }
    }
}
