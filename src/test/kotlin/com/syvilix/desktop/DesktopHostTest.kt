/*
 * Runs desktop jobs that need the company host, using the host on a free loopback port that the
 * OneHostTest base sets up. It covers the stop-watch that publishes the task board, translation of
 * progress notes, sending a message and seeing it come back, and merging cancelled board rows
 * across devices. Relay delivery is asynchronous, so checks go through waitFor. Each test that
 * opens an app signs it out at the end, so its relay client stops before the host does.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.SyncedSettings
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.TurnNote
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The jobs that need the company host, against the stand-in on a free loopback port. */
class DesktopHostTest : OneHostTest() {
    private fun tmp(name: String): File = Files.createTempDirectory(name).toFile()

    /**
     * Polls every 100 ms on the calling thread and fails the test, naming what, once 15 seconds
     * pass without ok holding.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!ok()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    @Test
    fun stopWatchRunPublishesTheBoardAndReturnsItsCode() {
        val dir = tmp("watch")
        val priv = Keys.generatePrivate()
        val owner = Keys(Keys.generatePrivate())
        // The owner claims a new company, then the watcher's key claims a member invite, so the
        // relay will let the watcher in.
        host.claim(owner.pubkeyHex, host.createCompany())
        host.claim(Keys(priv).pubkeyHex, host.mintInvite("member"))
        // A markdown board with one in-progress row; the watcher publishes the board built from
        // this file.
        val tasks = File(dir, "TASKS.md").apply {
            writeText("## 进行中\n| # | 任务 | 谁 | 开始 | 下一步 | 状态 |\n|---|---|---|---|---|---|\n| 1 | 写周报 | Amy | 9:00 | 交稿 | 进行中 |\n")
        }
        // run gets the key through the lambda and hands the block the keys and folder; its return
        // is the exit code checked after the block.
        val code = StopWatch.run(dir, { priv }) { keys, d ->
            // One watch at a time: a second copy on the same folder leaves at once.
            assertEquals(0, StopWatch.run(d, { priv }) { _, _ -> fail("a second copy served") })
            // appOpen is false here, and the watcher talks to the local host's relay rather than a
            // configured one.
            val w = StopWatcher(keys, OkHttpClient(), StopWatchState(d), appOpen = { false },
                relayUrl = "ws://127.0.0.1:$port", boardFile = tasks)
            w.start()
            // The watcher's own 30 s tick, run now: it sends once the relay has let it in.
            waitFor("the watcher to publish the task board") { runBlocking { w.boardTick(System.currentTimeMillis() / 1000) } }
            // The relay closes the watcher's socket normally (here as it removes the member); once let back in, it publishes again.
            host.publish(Event.sign(owner, 9031, listOf(listOf("p", keys.pubkeyHex)), ""), owner.pubkeyHex)
            // The watcher's key claims a fresh invite, so the relay admits it again.
            host.claim(keys.pubkeyHex, host.mintInvite("member"))
            // A second row changes the board, so the next tick has new content to send.
            tasks.appendText("| 2 | 交报表 | Amy | 10:00 | 交稿 | 进行中 |\n")
            waitFor("the watcher to come back and publish the new board") { runBlocking { w.boardTick(System.currentTimeMillis() / 1000) } }
            w.stop()
            // Kind 30078 with the board's d tag is a replaceable event, so after two publishes the
            // relay should still hold a single board.
            val board = JSONObject().put("kinds", JSONArray().put(30078)).put("#d", JSONArray().put(TaskBoard.D_TAG))
            assertEquals(1, host.query(keys.pubkeyHex, listOf(board)).size)
        }
        // The outer run ends with code 0 once its block returns.
        assertEquals(0, code)
        // With no key from the lambda, run returns 0 without calling the block.
        assertEquals(0, StopWatch.run(dir, { null }) { _, _ -> fail("served without a key") })
    }

    @Test
    fun progressLinesGetTheirChineseAndChineseOnesKeepTheirText() = runBlocking {
        val app = ownerApp()
        // The translation endpoint comes from this system property, so pointing it at the local
        // host gives a known prefixed reply; finally clears it so later tests aren't affected.
        System.setProperty("kage.translate", "http://127.0.0.1:$port")
        try {
            NoteTranslationCollector(app).emit(listOf(TurnNote("e", "a", "working", "Reading the files", "", 1, listOf("正在读文件"))))
            // Only the English progress text gets a translation entry; the note's Chinese line is
            // not sent, so the map holds one pair.
            assertEquals(mapOf("Reading the files" to "[zh-CN] Reading the files"), app.relay.zh.value)
        } finally { System.clearProperty("kage.translate"); app.signOut() }
    }

    @Test
    fun sentMessageReachesTheRelayAndComesBack() = runBlocking {
        val app = ownerApp()
        // send returns null when the message is accepted for sending.
        assertNull(app.send("hello from the desktop", emptyList(), null, null))
        val sent = JSONObject().put("kinds", JSONArray().put(9))
        waitFor("the message on the relay") {
            host.query(app.keys.pubkeyHex, listOf(sent)).any { it.content == "hello from the desktop" }
        }
        waitFor("the message back in the client") { app.relay.messages.value.any { it.content == "hello from the desktop" } }
        // ready must be true by the time the message has come back.
        assertTrue(app.ready.value)
        // Signing out stops the relay client, so it doesn't keep calling the stopped host.
        app.signOut()
    }

    @Test
    fun cancelledBoardRowIsSharedAndMergedWithTheOtherDevices() = runBlocking {
        val app = ownerApp()
        fun row(n: String) = TaskBoard.Row(n, "task $n", "Amy", "", TaskBoard.State.WORKING)
        // Cancelling a row publishes the synced settings with that row's number in cancelled.
        app.cancelBoardRow(row("7"))
        val settings = JSONObject().put("kinds", JSONArray().put(30078)).put("#d", JSONArray().put(SyncedSettings.D_TAG))
        waitFor("the settings with the cancelled row on the relay") {
            host.query(app.keys.pubkeyHex, listOf(settings)).any {
                // Settings are NIP-44 encrypted to the owner's own key, so they are decrypted with
                // the self conversation key before parsing.
                SyncedSettings.parse(Nip44.decrypt(it.content, app.keys.conversationKey(app.keys.pubkeyHex)))
                    ?.cancelled?.containsKey("7") == true
            }
        }
        // Another device cancelled row 8 without knowing of row 7: both stay cancelled here.
        val now = System.currentTimeMillis() / 1000
        // The incoming settings are newer (now + 1) and hold only row 8, yet applying them keeps
        // row 7 cancelled as well.
        app.applySettings(SyncedSettings(at = now + 1, cancelled = mapOf("8" to now)))
        // Publishing rows 7 to 9 shows the merged cancellations applied: 7 and 8 turn CANCELLED
        // and 9 stays WORKING.
        app.relay.publishTaskBoard(TaskBoard(now, listOf(row("7"), row("8"), row("9"))))
        assertEquals(listOf(TaskBoard.State.CANCELLED, TaskBoard.State.CANCELLED, TaskBoard.State.WORKING),
            app.relay.taskBoard.value?.rows?.map { it.state })
        app.signOut()
    }
}
