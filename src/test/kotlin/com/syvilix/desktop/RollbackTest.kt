package com.syvilix.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** The rollback after a failed start, from a data folder under a non-English profile name. */
class RollbackTest {
    @Test
    fun rollbackScriptKeepsANonAsciiDataPath() {
        val data = File(Files.createTempDirectory("rollback").toFile(), "张伟").apply { mkdirs() }
        Rollback.markPending(data, "1.1.180", "1.1.182", auto = true)
        File(data, "update/LucasAI-Windows-1.1.182.msi").writeText("new")
        File(data, "update/keep").mkdirs()
        File(data, "update/keep/LucasAI-Windows-1.1.180.msi").writeText("old")
        // powershell.exe is not there off Windows, so only the written script is looked at.
        runCatching { Rollback.tryRollback(data, "1.1.182") }
        val script = File(data, "update/rollback.ps1").readBytes()
        assertContentEquals(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()), script.copyOf(3))
        assertEquals(1, String(script, Charsets.UTF_8).lines().count { "张伟" in it && "'/i'" in it })
    }
}
