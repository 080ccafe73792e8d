/*
 * Tests the desktop composer's helpers without a host. pickMention completes an @name and commit
 * inserts a phrase at the cursor. setComposerText keeps a draft in prefs, composeDraftEffect puts
 * back a draft the relay returned, and composeSend refuses blank or overlapping sends. One
 * DesktopApp serves every test, and its prefs and returnedDrafts carry state between calls.
 */
package com.syvilix.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

class ComposerTest {
    private val app = DesktopApp()

    @Test
    fun mentionPickReplacesThePartialNameAtTheCursor() {
        // The cursor at 6 sits just after @an, the partial name to replace.
        val typed = TextFieldValue("hi @an, later", TextRange(6))
        val picked = pickMention(typed, "Anna", app)!!
        // @an becomes @Anna plus a space, and the cursor lands at 9, right after that space.
        assertEquals("hi @Anna , later", picked.text)
        assertEquals(TextRange(9), picked.selection)
        // No "@" being typed: nothing to complete, so a phrase goes in at the cursor instead.
        assertNull(pickMention(TextFieldValue("hi", TextRange(2)), "Anna", app))
        val text = mutableStateOf(TextFieldValue("ok ", TextRange(3)))
        // With no mention to complete, commit puts the phrase at the cursor after "ok ".
        commit(text, app, "draft:test-phrase", "continue")
        assertEquals("ok continue", text.value.text)
    }

    @Test
    fun draftIsKeptAndAReturnedDraftComesBackAboveTheBox() = runBlocking {
        val key = Confirm.draftKey(null, "dm-1")
        val text = mutableStateOf(TextFieldValue(""))
        // Setting the text also stores it in prefs under the draft key.
        setComposerText(app, key, text, TextFieldValue("half written"))
        assertEquals("half written", app.prefs.string(key))
        // A send the relay refused hands its text back: it goes above what is in the box now.
        app.returnedDrafts.value = mapOf(key to ReturnedDraft("sent text", "Send failed: no"))
        val error = mutableStateOf<String?>(null)
        // The returned drafts are passed as their own state copy, yet the effect still removes the
        // entry from app.returnedDrafts.
        composeDraftEffect(key, null, app, mutableStateOf(app.returnedDrafts.value), mutableStateOf(false), text, error)
        // The returned text goes above the box's text, joined by a newline, and its reason shows
        // as the error.
        assertEquals("sent text\nhalf written", text.value.text)
        assertEquals("Send failed: no", error.value)
        assertFalse(key in app.returnedDrafts.value)
        // A blank box clears the kept draft.
        setComposerText(app, key, text, TextFieldValue("  "))
        assertNull(app.prefs.string(key))
    }

    @Test
    fun blankBoxOrASendInFlightSendsNothing() {
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val sending = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val pending = MutableStateFlow<List<Attachment>>(emptyList())
        var sent = 0
        // Whitespace-only text counts as blank, so sending stays false and the send callback isn't
        // called.
        composeSend(null, null, scope, sending, error, app, mutableStateOf(TextFieldValue("   ")), mutableStateOf(pending.value),
            null, null, pending, { sent++ }, "draft:team")
        assertFalse(sending.value)
        // Setting sending to true marks a send already under way, so the next call must leave the
        // text and the counter untouched.
        sending.value = true
        val text = mutableStateOf(TextFieldValue("hello"))
        composeSend(null, null, scope, sending, error, app, text, mutableStateOf(pending.value), null, null, pending, { sent++ }, "draft:team")
        assertEquals("hello", text.value.text)
        assertEquals(0, sent)
    }
}
