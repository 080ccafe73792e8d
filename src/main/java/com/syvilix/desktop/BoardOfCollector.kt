package com.syvilix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** recomputes the board on every source emission, then waits in boardPause on the seen flow */
private class BoardOfCollector<T>(
    private val collector: FlowCollector<Board>,
    private val app: DesktopApp,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each source emission yields a fresh board first, then waits in boardPause.
        collector.emit(computeBoard(app))
        boardPause(app.seen)
    }
}
