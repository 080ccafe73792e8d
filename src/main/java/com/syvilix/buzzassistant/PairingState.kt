package com.syvilix.buzzassistant

/** 配对过程状态（驱动 UI）。 */
sealed class PairingState {
    object Connecting : PairingState()
    /**
     * desktopConfirmed is carried alongside the code so the UI can show whether the desktop side
     * has already accepted.
     */
    data class Compare(val sas: String, val desktopConfirmed: Boolean) : PairingState()
    object Done : PairingState()
    data class Failed(val why: String) : PairingState()
}
