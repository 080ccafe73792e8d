package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.syvilix.buzzassistant.nostr.Event

/**
 * Per-pubkey and per-event lookups a bubble view calls; only name, color, text and avatar must be
 * given, the rest fall back to pass-through or null.
 */
class JobLook(
    val name: (String) -> String,
    val color: (String) -> Color,
    /** Event → the bubble text. */
    val text: (Event) -> String,
    val avatar: @Composable (String, Int) -> Unit,
    /** Translation of a text; passes it through by default. */
    val tr: (String) -> String = { it },
    /** Pubkey → its about line; null by default. */
    val about: (String) -> String? = { null },
    /** Pubkey → its progress label; null by default. */
    val progress: (String) -> String? = { null },
    /** Room → its background; null by default. */
    val background: (String) -> String? = { null },
)
