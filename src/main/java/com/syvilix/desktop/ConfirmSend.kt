package com.syvilix.desktop

// send the pending message now, as confirmed.
suspend fun DesktopApp.confirmSend() {
    // Delegates to confirmNow with no extra checks.
    confirmNow()
}
