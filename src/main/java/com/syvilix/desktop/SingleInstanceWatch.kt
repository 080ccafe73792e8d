/*
 * Delegates to SingleInstance.watch, handing it a callback that invokes show.
 */
package com.syvilix.desktop

internal suspend fun watchSingleInstance(show: () -> Int) {
    SingleInstance.watch { show() }
}
