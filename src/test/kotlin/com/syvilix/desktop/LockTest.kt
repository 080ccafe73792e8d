/*
 * Checks AppLock and Prefs against a prefs file in a temporary folder. A PIN must survive into a
 * new AppLock that reads the same file, and a cut-off file must read as empty yet still be
 * writable.
 */
package com.syvilix.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LockTest {
    private val dir: File = Files.createTempDirectory("lock").toFile()

    @Test
    fun pinLockOpensOnlyWithTheRightPin() {
        val lock = AppLock(Prefs(File(dir, "prefs.json")))
        lock.setPin("2468")
        lock.lockNow()
        assertTrue(lock.locked.value)
        assertFalse(lock.unlock("1357"))
        assertTrue(lock.locked.value)
        // A new start reads the stored PIN and begins locked.
        val again = AppLock(Prefs(File(dir, "prefs.json")))
        assertTrue(again.locked.value)
        assertTrue(again.unlock("2468"))
        assertFalse(again.locked.value)
    }

    @Test
    fun prefsSurviveAnUnreadableFile() {
        // The JSON stops mid-value, so reading it fails; the test expects defaults rather than an
        // exception, and a later put to overwrite the file.
        val f = File(dir, "prefs.json").apply { writeText("{\"told_tray\": tru") }
        val prefs = Prefs(f)
        assertFalse(prefs.bool("told_tray"))
        prefs.put("told_tray", true)
        assertTrue(Prefs(f).bool("told_tray"))
        assertEquals(null, Prefs(f).string("lock_pin"))
    }
}
