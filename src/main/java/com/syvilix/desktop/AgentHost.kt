package com.syvilix.desktop

/** Whether this install is the agent's host. */
internal object AgentHost {
    /**
     * True only when the wake script exists under the user's home; checked once per run.
     */
    val here: Boolean by lazy {
        java.io.File(System.getProperty("user.home"), ".buzz/tools/wake/wake.ps1").isFile
    }

    /** The PC's machine name (`COMPUTERNAME`). */
    val name: String by lazy {
        (System.getenv("COMPUTERNAME") ?: "").trim()
    }
}
