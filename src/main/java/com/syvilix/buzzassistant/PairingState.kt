package com.syvilix.buzzassistant

/** 配对过程状态（驱动 UI）。 */
sealed class PairingState {
    object Connecting : PairingState()
    /**
     * desktopConfirmed is true once the phone's confirmation of the code has matched; whether the
     * user on this computer has confirmed is the view's to keep.
     */
    data class Compare(val sas: String, val desktopConfirmed: Boolean) : PairingState()
    object Done : PairingState()
    data class Failed(val why: String) : PairingState()
}
