package com.syvilix.buzzassistant

/**
 * One known host PC whose agents may answer here.
 * Labels are display vocabulary:
 *   • "Zenbook" (the laptop)  • "Guest Host" (the desktop)  • "Lab Host" (the lab PC)
 * [updated] is the stamp, in seconds, of the last host heartbeat.
 */
data class HostPc(val hostName: String, val updated: Long) {
    /** Human label from the host_name; unknown names fall back to the raw name. */
    val label: String
        get() = labelOf(hostName)

    /** True when the last heartbeat is more than [OFFLINE_SECS] (24 h) old. */
    fun offline(now: Long): Boolean = now - updated > OFFLINE_SECS

    /**
     * Host names are compared upper-cased, so these constants must stay upper-case to match any
     * input casing.
     */
    companion object {
        const val LAPTOP_PC = "DEV-NOTEBOOK"
        const val ORI_PC = "WORKSTATION-A1"
        /**
         * 86,400 seconds is 24 hours; a host last seen at 1,000 is offline once now exceeds
         * 87,400.
         */
        const val OFFLINE_SECS = 86_400L

        /**
         * An unrecognised host name is returned unchanged, so the label is never empty unless the
         * name is.
         */
        fun labelOf(hostName: String): String = when (hostName.uppercase()) {
            LAPTOP_PC -> "Zenbook"
            ORI_PC -> "Guest Host"
            "LAB-MACHINE" -> "Lab Host"
            else -> hostName
        }
    }
}
