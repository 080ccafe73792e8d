/*
 * Shows a desktop Compose context menu as a rounded, shadowed popup at the centre of the clicked
 * area, with one hoverable text row per item. Compose calls Representation with the shared
 * ContextMenuState, and nothing is drawn unless that state is Open. The outside-dismiss request,
 * the Escape key and each row click all close the menu by writing Closed into that state.
 */
package com.syvilix.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberPopupPositionProviderAtPosition

@OptIn(ExperimentalComposeUiApi::class)
class ModernContextMenu internal constructor(
    private val background: Color,
    private val text: Color,
    private val hover: Color,
    private val border: Color
) : ContextMenuRepresentation {
    @Composable override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        val status = state.status
        // The smart cast to Open gives access to rect; on Closed nothing is composed, which
        // removes the popup.
        if (status !is ContextMenuState.Status.Open) return
        // Remembered per state so the same lambda survives recomposition, keeping the key handler
        // and row click lambdas that are keyed on it stable too.
        val close = remember(state) { { state.status = ContextMenuState.Status.Closed } }
        val position = rememberPopupPositionProviderAtPosition(status.rect.center)
        // Returning true consumes Escape; any other key returns false and keeps propagating.
        val keys = remember(close) { { event: KeyEvent -> if (event.key == Key.Escape) { close(); true } else false } }
        // focusable = true lets the popup receive these key events.
        Popup(position, close, PopupProperties(focusable = true), onKeyEvent = keys) {
            val shape = RoundedCornerShape(12.dp)
            // The outer 6.dp padding leaves room for the shadow, and IntrinsicSize.Max sizes the
            // column to its widest row, at least 180.dp, so every fillMaxWidth row gets that same
            // width.
            Column(
                Modifier.padding(6.dp).shadow(10.dp, shape).clip(shape)
                    .background(background).border(1.dp, border, shape).padding(vertical = 5.dp)
                    .width(IntrinsicSize.Max).widthIn(min = 180.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each click closes the menu first, then runs the item's action.
                items().forEach { item ->
                    MenuRow(item.label, text, hover, remember(close, item) { { close(); item.onClick() } })
                }
            }
        }
    }
}

@Composable
private fun MenuRow(label: String, text: Color, hover: Color, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // One source feeds both hoverable and clickable, and indication = null leaves the background
    // colour as the only hover cue.
    val active by source.collectIsHoveredAsState()
    // The 5.dp padding comes before clip, so the rounded highlight is inset from the menu edge,
    // while the later padding spaces the text inside the highlight.
    Text(label, color = text, fontSize = 13.sp, modifier = Modifier.fillMaxWidth()
        .padding(horizontal = 5.dp).clip(RoundedCornerShape(8.dp))
        .background(if (active) hover else Color.Transparent)
        .hoverable(source).clickable(interactionSource = source, indication = null, onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 7.dp))
}
