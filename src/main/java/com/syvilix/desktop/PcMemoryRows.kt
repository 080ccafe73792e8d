package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.PcMemory
import com.syvilix.buzzassistant.Pcs
import com.syvilix.buzzassistant.zhEn

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * "Hosts & schedules": each host PC's memory as that PC last reported it (its reading, the day's
 * high and low, the last clean and close), with the asks that clean it now, close its leftover
 * agent processes, and switch its cleaning and closing by itself.
 */
@Composable
internal fun PcMemoryRows(app: DesktopApp) {
    val scope = rememberCoroutineScope()
    val all by app.relay.pcMemories.collectAsState()
    val asks by app.relay.pcAsks.collectAsState()
    val where = app.relay.kageHosts.collectAsState().value.where
    // Ticks, so a PC that stopped reporting shows as stopped.
    val now by produceState(System.currentTimeMillis() / 1000) {
        while (true) { delay(15_000); value = System.currentTimeMillis() / 1000 }
    }
    // The assistants each host PC runs, by the host names of the roster.
    val onHost = Pcs.headed(app.assistants(), where, ours = true) { it }.toMap()
    val ask = { d: String, arg: String -> scope.launch { app.relay.askPc(d, arg) }; Unit }
    for ((_, label, m) in PcMemory.lines(all, false)) {
        Text(PcMemory.line(m, now, label), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (m != null) PcMemoryRow(app, m, asks, onHost[m.host], ask)
    }
}

@Composable
private fun PcMemoryRow(app: DesktopApp, m: PcMemory, asks: Map<String, Pair<Long, String>>, who: List<String>?, ask: (String, String) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Column {
        who?.let { pks -> Text(pks.joinToString(" · ") { app.displayName(it) }, color = scheme.onSurfaceVariant, fontSize = 12.sp) }
        PcMemory.historyText(m.history, m.historyAt).takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 12.sp) }
        m.clean?.let { Text(timeLabel(it.at) + " · " + PcMemory.cleanText(it), fontSize = 12.sp) }
        m.closed?.let {
            Text(timeLabel(it.at) + " · " + zhEn("关掉 ${it.count} 个遗留程序，腾出 ${PcMemory.size(it.freedMb)}",
                "closed ${it.count} leftover processes, freed ${PcMemory.size(it.freedMb)}"), fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { ask(PcMemory.CLEAN_D_TAG, PcMemory.cleanArg(m.host)) }) { Text(zhEn("马上清理", "Clean now")) }
            OutlinedButton(onClick = { ask(PcMemory.CLOSE_D_TAG, PcMemory.cleanArg(m.host)) }) { Text(zhEn("关掉遗留程序", "Close leftovers")) }
        }
        // A switch shows the ask just sent until the PC reports again.
        fun on(d: String, reported: Boolean) = asks[d]?.takeIf { it.first > m.at }?.let { it.second == "on" } ?: reported
        val autoTag = PcMemory.autoTagOf(m.host)
        AutoSwitch(zhEn("没人工作时自动清理", "Clean by itself when nobody is working"), on(autoTag, m.autoClean)) { ask(autoTag, if (it) "on" else "off") }
        AutoSwitch(zhEn("每 ${PcMemory.AUTO_CLOSE_EVERY_SECS / 3600} 小时自动关掉遗留程序", "Close leftovers by itself every ${PcMemory.AUTO_CLOSE_EVERY_SECS / 3600} hours"), on(PcMemory.AUTO_CLOSE_D_TAG, m.autoClose)) {
            ask(PcMemory.AUTO_CLOSE_D_TAG, if (it) "on" else "off")
        }
    }
}

@Composable
private fun AutoSwitch(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 13.sp)
        Switch(on, onChange)
    }
}
