/*
 * Draws the body of one file tile as a fixed 120 dp preview box stacked above a padded text block.
 * The preview shows the item's remote thumbnail cropped to fill the box, or the item kind's icon
 * when there is no thumbnail. The text block shows the name and one meta line, which is driven by
 * the caller's shared status state.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Body of a file tile: preview area (thumbnail or kind icon, with a play
 *  badge for video and voice) above the file name and a meta line. */
@Composable
internal fun FileTileContent(
    glass: Boolean, scheme: ColorScheme, item: FileItem,
    app: DesktopApp, status: MutableState<String?>,
) {
    Column {
        // In glass mode the box gets a faint 5% onSurface tint so the backdrop shows through;
        // otherwise it uses the opaque surfaceContainerHigh colour.
        Box(
            modifier = Modifier
                .fillMaxWidth().height(120.dp)
                .background(if (glass) scheme.onSurface.copy(alpha = 0.05f) else scheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            if (item.thumb != null) {
                RemoteImage(
                    app, item.thumb, Modifier.fillMaxSize(),
                    ContentScale.Crop,
                )
            } else {
                Text(item.kind.icon, fontSize = 40.sp)
            }
            // The play glyph is declared after the thumbnail or icon, so it is drawn on top of it
            // and centred by the box's content alignment.
            if (item.kind == FileKind.VIDEO || item.kind == FileKind.VOICE) {
                Text("▶", color = Color.White, fontSize = 26.sp)
            }
        }
        Column(Modifier.padding(10.dp)) {
            // Long names are kept to one line and cut with an ellipsis, so every tile keeps the
            // same height.
            Text(item.name, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The current status text wins; otherwise show sender · location · time.
            val meta = status.value ?: (
                (if (isMine(item.ev)) meName(app) else app.displayName(item.ev.pubkey)) +
                    " · " + item.where + " · " + timeLabel(item.ev.createdAt)
            )
            // The meta line reads status.value during composition, so any write to that state
            // elsewhere recomposes this tile, and setting it back to null restores the sender
            // line.
            Text(meta, fontSize = 11.sp, color = scheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
