/*
 * Renders each popup as a card in a padded column; opening one opens the window, runs the popup's
 * own action, then dismisses it.
 */
package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The stacked popup cards shown in the popup corner. */
@Composable
internal fun PopupCornerContent(list: State<List<Popup>>, app: DesktopApp, onOpenWindow: () -> Unit) {
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Reading list.value here recomposes the column whenever the State changes; cards stack in
        // list order.
        list.value.forEach { p ->
            PopupCard(app, p,
                onOpen = { onOpenWindow(); p.onOpen?.invoke(); app.dismiss(p) },
                onDismiss = { app.dismiss(p) })
        }
    }
}
