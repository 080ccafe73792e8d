/*
 * Renders each pipeline project as a tappable card with three parts: a title with the stage name
 * and a state label, a strip with one bar per stage coloured by progress, and a line saying who
 * made the last move and how long ago. The caller supplies nameOf to turn p.by into a display
 * name, and now as the reference time for WorkBoard.ago. A tap passes the project to onOpen.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Pipeline
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.zhEn

/** The customer pipeline: one card per customer with its stage, its state and the last move. Hidden when empty. */
@Composable
fun PipelineView(projects: List<Pipeline.Project>, nameOf: (String) -> String, now: Long, onOpen: (Pipeline.Project) -> Unit) {
    // Returning before any layout means an empty list adds no heading either.
    if (projects.isEmpty()) return
    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(zhEn("项目流", "Pipeline"), fontWeight = FontWeight.Bold, fontSize = 14.sp)
        projects.forEach { p ->
            Surface(Modifier.fillMaxWidth().clickable { onOpen(p) }, shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // DONE is shown by its emoji alone, while the other two states also carry a
                    // word.
                    val state = when (p.state) {
                        Pipeline.State.DONE -> "✅"
                        Pipeline.State.WAITING -> zhEn("✋ 卡点", "✋ Blocked")
                        Pipeline.State.DOING -> zhEn("进行中", "In progress")
                    }
                    // Pipeline.STAGES[p.stage] throws if stage is not a valid index into STAGES,
                    // so every project must hold an index in that range.
                    Text("${p.name} · ${Pipeline.STAGES[p.stage]} $state", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    // One segment per stage: the stages behind it filled, the current one by its state.
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        Pipeline.STAGES.indices.forEach { i ->
                            val c = when {
                                // The first matching branch wins, so a DONE current stage is
                                // filled like the stages behind it before WAITING or DOING are
                                // checked. Example with four stages, stage 1 and WAITING: segment
                                // 0 is primary, 1 is error, and 2 and 3 are surfaceVariant.
                                i < p.stage || (i == p.stage && p.state == Pipeline.State.DONE) -> MaterialTheme.colorScheme.primary
                                i == p.stage && p.state == Pipeline.State.WAITING -> MaterialTheme.colorScheme.error
                                i == p.stage -> MaterialTheme.colorScheme.tertiary
                                else -> MaterialTheme.colorScheme.surfaceVariant
                            }
                            // Equal weights split the row's width evenly among the segments,
                            // however many stages there are.
                            Box(Modifier.weight(1f).height(4.dp).background(c, RoundedCornerShape(2.dp)))
                        }
                    }
                    Text(
                        "${nameOf(p.by)} · ${WorkBoard.ago(p.at, now)}",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
