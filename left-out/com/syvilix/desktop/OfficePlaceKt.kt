/*
 * Two composables for the desktop app's input column. One is a status line that refreshes every
 * second with OfficeChatPolicy's worked description, and it is hidden in plan mode or when office
 * style is off. The other is a slash-command picker card that lists the items in an
 * LlmRelay.SlashState, highlights the selected one, scrolls to it and reports clicks through
 * onPick.
 */
package com.syvilix.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay

@Composable
private fun ColumnScope.OfficeSupportWorkedText(app: DesktopApp, modifier: Modifier, hasOfficeBackground: Boolean) {
    val officeOn = app.prefs.getBoolean(LlmRelay.KEY_OFFICE_STYLE_ON, true)
    // Returning here before remember and LaunchedEffect means the ticker only exists while the
    // line is visible. An unset office-style preference counts as on.
    if (app.planMode || !officeOn) return
    // Computing the initial value straight away lets the text appear before the first one-second
    // tick.
    var status by remember { mutableStateOf(OfficeChatPolicy.workedDescription(System.currentTimeMillis(), OfficeChatPolicy.Companion.isChinese())) }
    // Keyed on Unit, so the loop starts once when the line enters composition and is cancelled
    // when it leaves. Each pass rereads both the clock and the language.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            status = OfficeChatPolicy.workedDescription(System.currentTimeMillis(), OfficeChatPolicy.Companion.isChinese())
        }
    }
    // The text uses the GLOW colour over an office background and the muted ink colour otherwise.
    Text(
        status,
        modifier = modifier.padding(bottom = 5.dp),
        color = if (hasOfficeBackground) Brand.c(Brand.GLOW).copy(0.92f) else Brand.c(Brand.INK_MUTED),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun ColumnScope.SlashPicker(state: LlmRelay.SlashState?, onPick: (LlmRelay.SlashItem) -> Unit) {
    // A null state hides the picker entirely.
    if (state == null) return
    val computeItems = state.items
    val computeIndex = state.index
    Card(
        colors = CardDefaults.cardColors(containerColor = Brand.c(Brand.BG)),
        border = BorderStroke(1.dp, Brand.c(Brand.BORDER)),
        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).zIndex(8f).padding(bottom = 8.dp)
    ) {
        if (computeItems.isEmpty()) {
            Text("沒有符合的指令", color = Brand.c(Brand.INK_MUTED), fontSize = 12.sp, modifier = Modifier.padding(12.dp))
        } else {
            val listState = rememberLazyListState()
            // This reruns whenever the selection changes. coerceIn keeps the target in range, so
            // an index of 5 with 3 items scrolls to item 2. The list is non-empty here, so size
            // minus one is at least zero.
            LaunchedEffect(computeIndex) { listState.animateScrollToItem(computeIndex.coerceIn(0, computeItems.size - 1)) }
            LazyColumn(state = listState, modifier = Modifier.padding(6.dp)) {
                // Labels serve as LazyColumn keys, so they must be unique within items, because
                // Compose rejects duplicate keys.
                items(computeItems.size, key = { computeItems[it].label }) { i ->
                    val it = computeItems[i]
                    // Highlighting compares list positions, not labels.
                    val active = i == computeIndex
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(if (active) Brand.c(Brand.ACCENT).copy(0.18f) else Color.Transparent, RoundedCornerShape(5.dp))
                            .clickable { onPick(it) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The minimum label width keeps the hint column lined up across rows.
                        Text(it.label, color = Brand.c(Brand.ACCENT), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.widthIn(min = 90.dp))
                        Text(it.hint, color = Brand.c(Brand.INK_MUTED), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
