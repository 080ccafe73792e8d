/*
 * Draws the office blackboard as one chalk-coloured column: a heading, then a graph box that fills
 * the leftover height, then up to five open task-board rows. Inside the graph box, every node gets
 * a pixel position in the map `at`. The owner (Config.LUCAS) sits at the hub point and the rest
 * are spread evenly round an ellipse. That map then decides which edges are drawn on the Canvas
 * and where each face column is offset, so edges always sit under the faces. One infinite glow
 * value pulses both the edges with open asks and the rings of working agents, so they pulse in
 * step.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.TeamGraph
import com.syvilix.buzzassistant.zhEn
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Background of the whole board, behind the graph and the task rows alike.
 */
private val CHALK = Color(0xFF1F3A2E)

/**
 * The office blackboard: who asks whom, as a graph round the owner (edges with asks still open
 * drawn bright and on top, working agents glowing), then the task board's open rows.
 */
@Composable
fun GraphBoard(
    graph: TeamGraph.Graph,
    look: JobLook,
    modifier: Modifier,
    board: TaskBoard?,
    shown: List<String>,
    nameOf: (String) -> String,
    actions: BoardActions? = null,
) {
    // The owner first, then everyone on an edge, then the shown assistants nobody asked yet.
    val nodes = (graph.nodes + shown).distinct().take(16)
    // Runs from 0.25 to 0.9 over 900 ms and back, forever; it is used as an alpha, never as a
    // size.
    val glow by rememberInfiniteTransition().animateFloat(0.25f, 0.9f, infiniteRepeatable(tween(900), RepeatMode.Reverse), "glow")
    // Clip comes before background so the chalk fill takes the rounded corners.
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(CHALK).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(zhEn("📋 黑板：谁在问谁", "📋 Blackboard: who asks whom"), color = Color.White, fontSize = 13.sp)
        // weight(1f) gives the graph whatever height the heading and task rows leave, and the
        // constraints below turn that into pixels for the layout.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            val px = LocalDensity.current
            val w = with(px) { maxWidth.toPx() }
            val h = with(px) { maxHeight.toPx() }
            // With a 300 x 200 px box the hub gets 150, 100, 120, 72, 150, 100 and 0, so both
            // radii shrink with the box.
            val hub = GraphHub(w / 2, h / 2, w * 0.4f, h * 0.36f, w / 2, h / 2, 0f)
            // The owner is kept off the ring and is only placed if it survived the 16-node cut.
            val ring = nodes.filter { it != Config.LUCAS }
            val at = HashMap<String, Offset>()
            if (Config.LUCAS in nodes) at[Config.LUCAS] = Offset(hub.cx, hub.baseY)
            // The angle is 2πi/n − π/2, so the first ring node sits straight above the centre and
            // the rest follow clockwise; with 4 nodes they land top, right, bottom, left.
            // forEachIndexed never runs on an empty ring, so n is never 0 here.
            ring.forEachIndexed { i, pk ->
                val a = 2 * PI * i / ring.size - PI / 2
                at[pk] = Offset(hub.cx + hub.rx * cos(a).toFloat(), hub.cy + hub.ry * sin(a).toFloat())
            }
            // Edges to nodes dropped by take(16) have no position and are left out, which keeps
            // getValue below from throwing; ActiveEdgesLast orders the ones drawn on top.
            val edges = graph.edges.filter { it.from in at && it.to in at }.sortedWith(ActiveEdgesLast())
            Canvas(Modifier.fillMaxSize()) {
                for (e in edges) {
                    // An edge with open asks takes the colour of the agent it points to, pulsing;
                    // others are a faint white.
                    val c = if (e.active > 0) look.color(e.to).copy(alpha = glow) else Color.White.copy(alpha = 0.22f)
                    // Width is 1 + min(total, 6) dp: one ask gives 2 dp, and six or more cap at 7
                    // dp.
                    drawLine(c, at.getValue(e.from), at.getValue(e.to), strokeWidth = (1 + minOf(e.total, 6)).dp.toPx())
                }
            }
            // Lower faces are laid out last so they overlap the ones above them.
            for (pk in at.keys.sortedWith(FaceYOrder(at))) {
                val p = at.getValue(pk)
                // The owner's face is drawn larger than the others.
                val size = if (pk == Config.LUCAS) 36 else 28
                // The 80 dp column is centred on the point horizontally (x − 40 dp), and its top
                // is half a face above the point.
                Column(
                    Modifier.offset { IntOffset((p.x - 40.dp.toPx()).toInt(), (p.y - (size / 2).dp.toPx()).toInt()) }
                        .width(80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A transparent ring still takes its 2 dp border and padding, so a face
                    // doesn't shift when its agent starts or stops working.
                    val ringColor = if (pk in graph.working) look.color(pk).copy(alpha = glow) else Color.Transparent
                    Box(Modifier.border(2.dp, ringColor, CircleShape).padding(2.dp)) { look.avatar(pk, size) }
                    Text(
                        nameOf(pk), color = Color.White, fontSize = 10.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                    )
                }
            }
            // This checks every edge in the graph, not only the drawn ones, so the note shows only
            // when there were no asks at all.
            if (graph.edges.isEmpty()) {
                Text(
                    zhEn("一天内还没有人问问题", "No asks in the last day"),
                    Modifier.align(Alignment.BottomCenter), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp,
                )
            }
        }
        // The task board's rows still open, in the board's own order of states.
        val open = board?.rows.orEmpty().filter { it.state != TaskBoard.State.CANCELLED }
            .sortedBy { TaskBoard.State.SHOWN.indexOf(it.state) }.take(5)
        // Cancelled rows are dropped; sortedBy is stable, so rows in the same state keep the
        // board's order, and a state missing from SHOWN gets index −1 and sorts first.
        for (r in open) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("● ", color = Color(r.state.color), fontSize = 11.sp)
                // weight with fill = false lets a long line shrink and ellipsize to leave room for
                // the buttons, without stretching a short one.
                Text(
                    "#${r.num} ${r.what} · ${r.doers} · ${r.state.label}", Modifier.weight(1f, fill = false),
                    color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Open jumps to the row's message; cancel tells its doers to stop and hides the row.
                actions?.let { a ->
                    Text(zhEn(" 打开", " Open"), Modifier.clickable { a.open(r) }.padding(horizontal = 4.dp),
                        color = Color(0xFF93C5FD), fontSize = 11.sp)
                    // Cancel gets a red tint to set it apart from Open.
                    Text(zhEn("取消", "Cancel"), Modifier.clickable { a.cancel(r) }.padding(horizontal = 4.dp),
                        color = Color(0xFFFCA5A5), fontSize = 11.sp)
                }
            }
        }
    }
}
