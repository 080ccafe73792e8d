package com.syvilix.buzzassistant

/**
 * Profile info for a pubkey: display [name], avatar [picture], [createdAt]
 * and [about] text. Name, picture and about may be missing.
 */
data class Profile(
    val name: String?,
    val picture: String?,
    val createdAt: Long,
    val about: String? = null,
)
