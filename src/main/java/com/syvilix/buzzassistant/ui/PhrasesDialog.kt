/*
 * Shows a dialog whose text field holds the given phrases joined by newlines. Save splits the
 * edited text into lines, trims each one, drops the empty ones, passes the result to onSave and
 * then calls onClose. For example, "  hi \n\nbye" is saved as ["hi", "bye"]. Cancel and dismissing
 * the dialog only call onClose.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvilix.buzzassistant.zhEn

/** Edits the quick-reply phrases, one per line; blank lines are dropped on save. */
@Composable
fun PhrasesDialog(phrases: List<String>, onSave: (List<String>) -> Unit, onClose: () -> Unit) {
    // The text is seeded once from phrases. Because remember has no key, a new phrases list
    // arriving while the dialog is open does not replace what the user has typed.
    var text by remember { mutableStateOf(phrases.joinToString("\n")) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(zhEn("编辑常用语", "Edit quick replies")) },
        text = {
            Column {
                Text(zhEn("一行一句", "One per line"))
                // The minimum height keeps several lines visible even when the list starts out
                // empty.
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(text.lines().map { it.trim() }.filter { it.isNotEmpty() })
                onClose()
            }) { Text(zhEn("保存", "Save")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(zhEn("取消", "Cancel")) } },
    )
}
