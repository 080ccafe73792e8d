/*
 * Immutable value describing a panel by root id, task flag and optional chat.
 */
package com.syvilix.desktop

/**
 * Unless given, at is the construction time in epoch milliseconds.
 */
data class Panel(val rootId: String, val task: Boolean, val chat: String? = null, val at: Long = System.currentTimeMillis())
