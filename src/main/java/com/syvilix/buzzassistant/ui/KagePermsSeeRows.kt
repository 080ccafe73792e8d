/*
 * Draws one tick per assistant, checked when its id is in the draft's see set; each change
 * replaces the whole draft with toggleSee's result.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.PermsDraft

/** "Which helpers can it see" — tick yes/no for each. */
@Composable
fun KagePermsSeeRows(
    assistants: List<PermsChoice>,
    readOnly: Boolean,
    draft: MutableState<PermsDraft>,
) {
    assistants.forEach { a ->
        val on = a.id in draft.value.see
        // The matching row in KagePermsUseRows can only be changed while this tick is on.
        Tick(
            label = a.label,
            checked = on,
            enabled = !readOnly,
            onChange = { v -> draft.value = draft.value.toggleSee(a.id, v) },
        )
    }
}
