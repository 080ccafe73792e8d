package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/** A yes/no row: a checkbox and its [label]; the whole row toggles, unless not [enabled]. */
@Composable
fun Tick(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the whole row makes the label part of the tap target. It also gives it the
    // Checkbox role, and enabled false stops both the row and the box.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row handles the tap, so the box itself takes none (it would toggle twice).
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(label)
    }
}
