package com.syvilix.desktop

import com.syvilix.buzzassistant.WinTasks

/** Asks for [action] on the PC task [name], addressed to the host of [tasks]. **/
internal suspend fun askWinTaskFor(app: DesktopApp, action: String, name: String, tasks: WinTasks?) {
    // A null task list sends an empty host rather than skipping the ask.
    app.relay.askWinTask(action, name, tasks?.host ?: "")
}
