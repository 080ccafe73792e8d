package com.syvilix.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.syvilix.buzzassistant.PairingSession
import com.syvilix.buzzassistant.PairingState

/**
 * Compose effect result that denies an unfinished pairing session when its effect leaves the
 * composition; a completed session is left alone.
 */
class PairingSessionDisposer(private val session: PairingSession) : DisposableEffectResult {

    override fun dispose() {

        // Leaving before pairing has finished rejects the pending session.
        if (session.state.value !is PairingState.Done) {

            session.deny()

        }

    }

}
