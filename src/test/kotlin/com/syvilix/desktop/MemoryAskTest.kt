package com.syvilix.desktop

import com.syvilix.buzzassistant.PcMemory
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MemoryAskTest {
    companion object {
        // Before anything reads dataDir, so the program keeps its files in a temporary folder.
        init { System.setProperty("lucasai.dir", Files.createTempDirectory("data").toString()) }
    }

    @Test
    fun memoryAsksSettleOnlyOnThePcTheyName() = runBlocking {
        // Built as a Windows host PC, so the switches it is sent take effect here.
        val watch = MemoryWatch(DesktopApp(), onWindows = true, isHost = true)
        val now = System.currentTimeMillis() / 1000
        // Every ask carries the same time. askDone gives that time for a settled ask and 0 for one
        // still open.
        AskCollector(watch, this).emit(mapOf(
            PcMemory.CLEAN_D_TAG to (now to PcMemory.cleanArg("OTHER-PC")),
            PcMemory.CLOSE_D_TAG to (now to PcMemory.cleanArg("OTHER-PC")),
            PcMemory.autoTagOf("OTHER-PC") to (now to "on"),
            PcMemory.autoTagOf(AgentHost.name) to (now to "on"),
            PcMemory.AUTO_CLOSE_D_TAG to (now to "on"),
        ))
        // Another PC's asks stay open for that PC; this PC's switches are set and settled.
        for (d in listOf(PcMemory.CLEAN_D_TAG, PcMemory.CLOSE_D_TAG, PcMemory.autoTagOf("OTHER-PC")))
            // These name OTHER-PC, so they stay open here.
            assertEquals(0L, watch.store.askDone(d), d)
        assertEquals(now, watch.store.askDone(PcMemory.AUTO_CLOSE_D_TAG))
        // The switch named for this PC is set on, as is auto close.
        assertTrue(watch.store.auto)
        assertTrue(watch.autoClose)
    }
}
