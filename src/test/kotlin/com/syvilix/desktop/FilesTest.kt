package com.syvilix.desktop

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Files sent through the program's send path, against the stand-in host on a free loopback port. */
class FilesTest : OneHostTest() {
    @Test
    fun sentFileShowsUnderItsOwnName() = runBlocking {
        val app = ownerApp()
        val notes = File(Files.createTempDirectory("send").toFile(), "notes.txt").apply { writeText("buy milk") }
        // The text is empty, so only the attachment goes out; send is expected to return null when
        // the message went through.
        assertNull(app.send("", listOf(Attachment(notes, mimeOf(notes))), null, null))
        val item = withTimeout(15_000) {
            app.relay.messages.first { m -> fileItems(app, m).isNotEmpty() }.let { fileItems(app, it).single() }
        }
        assertEquals("notes.txt", item.name)
        assertEquals(FileKind.DOC, item.kind)
        app.signOut()
    }
}
