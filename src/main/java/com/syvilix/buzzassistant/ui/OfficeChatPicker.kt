/*
 * A dialog listing channels as tappable rows. The row whose id equals current gets a check mark
 * and a tinted background. Tapping a row reports its id through onPick and then closes the dialog
 * through onClose. Dismissing the dialog or pressing Close only calls onClose, so the previous
 * pick stays.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syvilix.buzzassistant.zhEn

/** Picks the chat shown beside the office; [channels] are (id, title) pairs, the current one marked. */
@Composable
fun OfficeChatPicker(
    channels: List<Pair<String, String>>,
    current: String,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Nothing is stored here: the dialog reads current on each composition and leaves both the
    // pick and its visibility to the caller.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(zhEn("办公室旁边显示哪个聊天", "Chat shown in the office")) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The list scrolls inside a 420 dp cap. Unmarked rows start with three spaces, so
                // titles stay roughly aligned with the "✓ " of the current row; with an empty
                // list, the dialog shows only its title and Close button.
                for ((id, title) in channels) {
                    Text(
                        (if (id == current) "✓ " else "   ") + "# " + title,
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(if (id == current) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                            // Picking closes the picker, as the caller only stores the pick.
                            .clickable { onPick(id); onClose() }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(zhEn("关闭", "Close")) } },
    )
}
