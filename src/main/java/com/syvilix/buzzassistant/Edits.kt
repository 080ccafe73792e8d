package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/**
 * The edit convention: an edit is a kind-40003 event `e`-tagged to the
 * original, its own `content` the whole new text (behind the original's quote
 * lines), optionally carrying fresh `imeta` tags (new attachments) that replace
 * the original's media; with no `imeta` the original's media are kept. Readers
 * apply the newest valid edit by the author's own key.
 */
object Edits {

    /**
     * Used both to build edits and to reject non-edit events in target, so a wrong kind makes
     * every edit invisible.
     */
    const val KIND = 40_003

    /** Whether an edit picked in `pickedIn` for `chat` belongs to the box opened at `channel`/`threadRoot`. */
    fun inThisBox(chat: String?, pickedIn: String?, threadRoot: String?, channel: String): Boolean =
        pickedIn == threadRoot && chat == channel

    /** The message an edit wants to replace (its first `e` target), or null. */
    fun target(ev: Event): String? =
        if (ev.kind == KIND) ev.tags.firstOrNull { it.size >= 2 && it[0] == "e" }?.get(1) else null

    /** The newest of `winner` (if set) and an incoming `candidate`. */
    fun newer(winner: Event?, candidate: Event): Event =
        if (winner != null && candidate.createdAt < winner.createdAt) winner else candidate

    /** The original event with a valid edit applied (same id and pubkey, new content and media). */
    fun apply(original: Event, edit: Event?): Event {
        // Only an edit signed by the original's author and aimed at this exact id counts; anything
        // else leaves the original untouched, so a forged or misdirected edit changes nothing.
        if (edit == null || edit.pubkey != original.pubkey || target(edit) != original.id) return original
        // An edit with no imeta tags keeps the original's media, while any imeta at all replaces
        // the whole set rather than merging.
        val media = edit.tags.filter { it.firstOrNull() == "imeta" }
        return original.copy(
            content = edit.content,
            tags = original.tags.filter { it.firstOrNull() != "imeta" } + media.ifEmpty {
                original.tags.filter { it.firstOrNull() == "imeta" }
            },
        )
    }

    /** Tags for an edit event: fresh `h`/`e`, the original's `p`s and media, `q` preserved. */
    fun tagsFor(original: Event, chat: String): List<List<String>> =
        listOf(listOf("h", chat), listOf("e", original.id)) +
            original.tags.filter { it.firstOrNull() == "p" || it.firstOrNull() == "imeta" || it.firstOrNull() == "q" }

    /** The leading ">" quote block of a stored message. */
    fun quoteLines(content: String): List<String> =
        content.lines().takeWhile { it.startsWith(">") }

    /** The message text without its leading ">" quote block. */
    fun ownText(content: String): String =
        content.lines().dropWhile { it.startsWith(">") }.joinToString("\n").trim()

    /**
     * The content an edit should carry: the edited text behind the original's
     * own ">" quote block.
     */
    fun content(original: String, newText: String): String =
        (quoteLines(original) + newText.trim()).joinToString("\n")
}
