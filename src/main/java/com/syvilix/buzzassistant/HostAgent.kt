/*
 * Holds one agent's key, name, description, optional model and effort settings, and running state.
 */
package com.syvilix.buzzassistant

data class HostAgent(
    val pubkey: String,
    val name: String,
    val description: String,
    val model: String?,
    val effort: String?,
    val running: Boolean,
    val picture: String? = null,
)
