package com.syvilix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.RelayStatus
import com.syvilix.buzzassistant.ui.KageLines
import com.syvilix.buzzassistant.ui.OfficeQuotaBar
import com.syvilix.buzzassistant.ui.officeCostLines
import com.syvilix.buzzassistant.ui.officeUsageLines
import com.syvilix.buzzassistant.ui.officeQuotaTiles
import com.syvilix.buzzassistant.ui.quotaLeft
import com.syvilix.buzzassistant.ui.rememberTickingNow
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Visual style of an office quick-action button. */
private enum class QaStyle { ACCENT, OUTLINED, SOLID }

/** One office quick-action button: glyph, zh/en labels, tint, tap action and look.
 *  [secondary] marks the alternate action on the resting strip. */
private data class Qa(
    val glyph: String, val zh: String, val en: String, val tint: Color, val onTap: () -> Unit,
    val style: QaStyle = QaStyle.ACCENT, val secondary: Boolean = false
)

@Composable
internal fun OfficeQuota(app: DesktopApp) {
    val usage by app.relay.planUsage.collectAsState()
    val now = rememberTickingNow()
    // Under Kage the folded state comes from prefs; otherwise the bar is always open.
    val open = remember { mutableStateOf(!Brand.kage || !app.prefs.bool("office_quota_folded")) }
    val scope = rememberCoroutineScope()
    // Missing or stale usage asks the host PCs for a fresh report, once per report seen, once the
    // relay is connected (a request before AUTH is dropped).
    LaunchedEffect(usage?.updatedAt) {
        if (usage?.stale() != false) { app.relay.status.first { it == RelayStatus.CONNECTED }; app.relay.requestUsageRefresh() }
    }
    Column {
        if (Brand.kage) {
            // Tiles are built only under Kage, where the folded header shows their summary.
            val tiles = officeQuotaTiles(usage, now)
            Row(verticalAlignment = Alignment.CenterVertically) { Text(
                (if (open.value) "▾ " else "▸ ") + zhEn("额度", "Usage limits") +
                    (if (open.value) "" else tiles.joinToString("") { it.label + " " + (it.quotaLeft?.let { r -> "$r%" } ?: "—") }),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(6.dp))
                    .clickable { open.value = !open.value; app.prefs.put("office_quota_folded", !open.value) }
                    .padding(horizontal = 4.dp, vertical = 2.dp)
            )
            Text("↻", Modifier.clip(RoundedCornerShape(6.dp)).clickable { scope.launch { app.relay.requestUsageRefresh() } }
                .padding(horizontal = 6.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary) }
        }
        // Outside Kage open never changes from true, so the bar always shows.
        if (open.value) OfficeQuotaBar(usage, now, Modifier.widthIn(max = 900.dp))
        // Under the tiles: the estimate, the forecast and the cost of the relay's turn metrics.
        if (open.value) {
            val metrics by app.relay.metrics.collectAsState()
            val weekChangedAt by app.relay.weekChangedAt.collectAsState()
            KageLines(officeUsageLines(usage, weekChangedAt, metrics.values, now, app::displayName) +
                officeCostLines(metrics.values, now, app::displayName), Modifier.widthIn(max = 900.dp).padding(top = 6.dp))
        }
    }
}
