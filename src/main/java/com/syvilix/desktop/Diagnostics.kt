package com.syvilix.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.PlanUsage
import com.syvilix.buzzassistant.RelayStatus
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.ui.DiagItem
import com.syvilix.buzzassistant.ui.rememberTickingNow
import com.syvilix.buzzassistant.zhEn

/** "Advanced" diagnostics: the relay connection, the host PCs' heartbeats and how fresh the usage is. */
@Composable
internal fun Diagnostics(app: DesktopApp) {
    val status by app.relay.status.collectAsState()
    val roster by app.relay.kageHosts.collectAsState()
    val usage by app.relay.planUsage.collectAsState()
    val now = rememberTickingNow()
    val items = buildList {
        add(DiagItem(zhEn("服务器连接", "Relay connection"), status.label, when (status) {
            RelayStatus.CONNECTED -> PlanUsage.Light.GREEN
            RelayStatus.CONNECTING, RelayStatus.AUTHING -> PlanUsage.Light.YELLOW
            else -> PlanUsage.Light.RED
        }))
        if (roster.pcs.isEmpty()) add(DiagItem(zhEn("主机电脑", "Host PCs"), zhEn("没有主机回报", "No host has reported"), PlanUsage.Light.RED))
        for (pc in roster.pcs.values) {
            add(DiagItem(pc.label, zhEn("上次心跳：", "last heartbeat: ") + WorkBoard.elapsed(pc.updated, now),
                if (pc.offline(now)) PlanUsage.Light.RED else PlanUsage.Light.GREEN))
        }
        add(usage?.let { u ->
            DiagItem(zhEn("额度回报", "Usage report"), zhEn("上次回报：", "last report: ") + WorkBoard.elapsed(u.updatedAt, now),
                if (u.stale(now)) PlanUsage.Light.YELLOW else PlanUsage.Light.GREEN)
        } ?: DiagItem(zhEn("额度回报", "Usage report"), zhEn("还没收到", "none yet"), PlanUsage.Light.RED))
    }
    Text(zhEn("诊断", "Diagnostics"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    for (d in items) {
        Row {
            Text(d.light.dot + " " + d.what, fontSize = 13.sp)
            Spacer(Modifier.width(12.dp))
            Text(d.state, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
