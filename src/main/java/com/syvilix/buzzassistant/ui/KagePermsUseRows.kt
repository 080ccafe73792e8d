package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.PermsDraft

/**
 * "The assistants this Kage can use": one tick per assistant. A row can only be changed
 * while that assistant is also ticked as seen.
 */
@Composable
fun KagePermsUseRows(
    assistants: List<PermsChoice>,
    readOnly: Boolean,
    draft: MutableState<PermsDraft>,
) {
    // The checked state comes from the use set alone, so an assistant left in use after being
    // unticked from see still shows ticked, just disabled.
    assistants.forEach { a ->
        Tick(
            label = a.label,
            checked = a.id in draft.value.use,
            enabled = !readOnly && a.id in draft.value.see,
            onChange = { on -> draft.value = draft.value.toggleUse(a.id, on) },
        )
    }
}
