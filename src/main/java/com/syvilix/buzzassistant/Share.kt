package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/**
 * @-mention tags to strip: any known alias or "Lucas", optionally followed by
 * 哥哥/姐姐 and trailing separators.
 */
private val MENTION = Regex(
    "(^|\\s)@(" + (OurTeam.SHARE_MENTION_NAMES + "Lucas").joinToString("|") { Regex.escape(it) } +
        ")(\\s*哥哥|\\s*姐姐)?[\\s,，:：]*", RegexOption.IGNORE_CASE
)

/**
 * Turn a conversation into clean plain text for sharing / clipboard. Keeps
 * Lucas's questions and the replies addressed only to him; drops everything else:
 *   · who-it's-for tags (any known alias plus a trailing 姐姐/哥哥)
 *   · the relay header "📱 Lucas 从 …"
 *   · the voice hint
 * Consecutive replies without a question in between are merged into one answer.
 */
fun shareText(messages: List<Event>, phonePubkey: String): String {
    val out = mutableListOf<String>()
    var lastWasQ = false
    for (e in messages.sortedBy { it.createdAt }) {
        // The relay header alone marks a message as Lucas's, so relayed questions count whatever
        // pubkey posted them.
        val isLucas = e.pubkey == Config.LUCAS || e.pubkey == phonePubkey ||
            e.content.startsWith("📱 Lucas 从")
        if (isLucas) {
            // only top-level questions count; threaded ones are skipped
            if (threadRoot(e) == null) {
                val b = plain(unwrapRelayed(e.content))
                if (b.isNotBlank()) out += zhEn("问：$b", "Q: $b")
                // This is set even when the question text is blank, so the next reply opens a new
                // answer instead of merging.
                lastWasQ = true
            }
            continue
        }
        // replies addressed to nobody but Lucas
        if (isReplyToLucas(e, phonePubkey) && e.tagValues("p").none { it != Config.LUCAS && it != phonePubkey }) {
            val b = plain(e.content); if (b.isBlank()) continue
            // A reply seen before any question still starts its own answer, because there is no
            // earlier entry to merge into.
            if (lastWasQ || out.isEmpty()) out += zhEn("答：$b", "A: $b")
            else out[out.lastIndex] = out.last() + "\n\n" + b   // consecutive turn → merge
            lastWasQ = false
        }
    }
    return out.joinToString("\n\n")
}

/** 單則，只拿掉標記。 */
fun shareOne(ev: Event): String = plain(unwrapRelayed(ev.content))

/** Inverse of the relay wrap: the raw Lucas line carried in a relayed
 *  inbound ("📱 Lucas 从 …\n<line>\n\n（请…"), with the voice hint removed;
 *  returned unchanged if not wrapped. */
fun unwrapRelayed(raw: String): String {
    val c = Config.VOICE_HINT_RE.replace(raw, "")
    // The text between the header's first newline and the last "\n\n（请" is kept, which is the
    // relayed line.
    return if (c.startsWith("📱 Lucas 从")) c.substringAfter('\n').substringBeforeLast("\n\n（请").trim() else c
}

fun plain(md: String): String {
    // drop markdown table separator rows
    val lines = md.lines().filterNot { Regex("""^\s*\|?[\s:|-]+\|?\s*$""").matches(it) && it.contains('-') }
    val cleaned = lines.joinToString("\n") { line ->
        line.replace(Regex("""^#{1,6}\s+"""), "")
            .replace(Regex("""^\s*[-*+]\s+"""), "• ")
            .replace(Regex("""^>\s?"""), "")
            .replace(Regex("""\[([^\[\]]+)]\((https?://[^)\s]+)\)"""), "$1 $2")
            .replace(Regex("""\*\*|__|~~|`"""), "")
            // single-* italics, guarded so arithmetic like "3*4*5" survives
            .replace(Regex("""(?<![\w*])\*(?!\s)([^*]+)(?<!\s)\*(?![\w*])"""), "$1")
    }
    // strip @mentions, then a leading "Lucas 哥哥，" address
    var s = MENTION.replace(cleaned) { it.groupValues[1] }
    // This runs after the mention strip, so only an address left at the very start of the text is
    // removed.
    s = s.replace(Regex("""^(Lucas\s*哥哥[，,、!！\s]*)"""), "")
    // Collapses runs of blank lines left by removed rows or tags down to a single empty line.
    return s.replace(Regex("\n{3,}"), "\n\n").trim()
}

/** 選字範圍：多則按時序，Q＝「问：」(zh)/「Q:」。 */
fun selectionText(messages: List<Event>, phonePubkey: String): String =
    messages.sortedBy { it.createdAt }.mapNotNull { e ->
        val isLucas = e.pubkey == Config.LUCAS || e.pubkey == phonePubkey || e.content.startsWith("📱 Lucas 从")
        // Messages that are blank once cleaned are dropped, so they add no empty entry.
        val b = shareOne(e).trim(); if (b.isBlank()) return@mapNotNull null
        if (isLucas) zhEn("问：$b", "Q: $b") else b
    }.joinToString("\n\n")
