package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.PairingSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun waitForPairing(hideWindow: (Boolean) -> Unit, app: DesktopApp, errorState: MutableState<String?>, sessionState: MutableState<PairingSession?>) {

    // The window stays hidden while the screens are scanned for a QR code.
    hideWindow(true)

    // Waits half a second after hiding so the window has gone from the screen before it is
    // captured.
    delay(500)

    // Any scan failure becomes null, so pairing starts without a found code instead of throwing.
    val found = withContext(Dispatchers.IO) { runCatching { Qr.fromScreens() }.getOrNull() }

    hideWindow(false)

    pairingViewBegin(app, errorState, sessionState, found)

}
