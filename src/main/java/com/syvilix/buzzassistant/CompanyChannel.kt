/*
 * Holds a channel's id, name and set of members.
 */
package com.syvilix.buzzassistant

data class CompanyChannel(
    val id: String,
    val name: String,
    val members: Set<String>,
)
