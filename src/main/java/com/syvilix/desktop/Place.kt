/*
 * Sealed set of destinations, each with a string key: the configured channel, a direct message
 * keyed by its id, or four fixed sections.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.Config

sealed interface Place {
    val key: String
    data object Team : Place { override val key = Config.CHANNEL }
    data class Dm(val id: String) : Place { override val key get() = id }
    data object Files : Place { override val key = "files" }
    data object WinTasks : Place { override val key = "win-tasks" }
    data object Office : Place { override val key = "office" }
    data object Work : Place { override val key = "work" }
}
