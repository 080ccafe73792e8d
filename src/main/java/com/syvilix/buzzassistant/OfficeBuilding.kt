package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.OfficeIso.Pt
import com.syvilix.buzzassistant.OfficePlan.Spot
import kotlin.math.hypot

/**
 * The two-storey office: room rectangles per floor, a walkway graph per floor joined by lifts,
 * and routing that turns around beds instead of walking over them.
 */
object OfficeBuilding : OfficePlan {

    const val F1 = 0
    const val F2 = 1

    // name tag height, and how far some rooms push their tag down from the top edge
    private const val PIN_UP = 22f
    /**
     * Looked up by the room itself, not by its place, so rooms drawn in another room's space get
     * no extra drop.
     */
    private val PIN_DOWN = mapOf(Office.Room.RESEARCH to 30f, Office.Room.SERVER to 30f, Office.Room.FOOD to 36f)

    // room rectangles per floor
    private val ROOMS_1F = BuildingSpots.ROOMS_1F
    private val ROOMS_2F = BuildingSpots.ROOMS_2F
    override val rooms: Map<Office.Room, FloatArray> = ROOMS_1F + ROOMS_2F

    private val STANDS = BuildingSpots.STANDS
    override val meeting = BuildingSpots.MEETING
    override val meetingSeats = 7
    private val LOUNGES = BuildingSpots.LOUNGES

    override val hubAt = OfficeIso.Pt(620f, 760f)

    val LIFTS = BuildingSpots.LIFTS

    private val GATES = BuildingSpots.GATES

    // walkway polylines per floor
    private val LANES = BuildingSpots.LANES

    // per floor: how far a bed's blocked area reaches left, up, right and down from the bed point
    private val BED_FOOT = listOf(
        floatArrayOf(30f, 30f, 30f, 30f),
        floatArrayOf(40f, 45f, 40f, 42f),
    )
    // clearance kept around a bed's blocked area when turning past it
    private const val BED_ROUND = 8f

    // walkway graph per floor, with the gates of that floor's rooms
    private val WAYS = LANES.mapIndexed { lv, lanes ->
        Ways(lanes, GATES.filterKeys { level(it) == lv }.values.toList())
    }

    // each floor's stroll targets: graph nodes other than door steps and the lift
    val WALK = WAYS.mapIndexed { lv, w ->
        val gateIns = GATES.values.map { it.first }.toSet()
        // Door inside points and the lift are left out as stroll targets so idle walks do not stop
        // in doorways or at the lift.
        w.nodes.filter { it !in gateIns && it != LIFTS[lv] }
    }

    // each floor's beds, paired with the rectangle of the room they stand in
    private val BEDS_ON = listOf(F1, F2).map { lv ->
        BuildingSpots.BEDS.filterKeys { level(it) == lv }.flatMap { (r, beds) -> beds.map { it to rect(r) } }
    }

    override val picture get() = OfficeIso.BUILDING
    override var hubOy = 0f
        private set
    override var wallScreen = false
        private set

    // geometry ////////////////////////////////////////////////////////////////////

    fun rect(r: Office.Room): FloatArray = rooms.getValue(place(r))

    /**
     * Any room not placed in a 2F rectangle counts as ground floor.
     */
    override fun level(r: Office.Room) = if (place(r) in ROOMS_2F) F2 else F1

    /** rooms that are drawn in another room's space. */
    override fun place(r: Office.Room) = when (r) {
        Office.Room.PLATFORM -> Office.Room.F1_DEV
        Office.Room.DESIGN -> Office.Room.F1_DESIGN
        Office.Room.SALES -> Office.Room.F1_SALES
        else -> r
    }

    /** the lounge on the room's floor */
    override fun loungeOf(r: Office.Room) = if (level(r) == F2) Office.Room.F2_LOUNGE else Office.Room.LOUNGE

    override fun stands(r: Office.Room) = STANDS[place(r)].orEmpty()

    override fun loungeSpots(r: Office.Room) = LOUNGES[loungeOf(r)].orEmpty()

    override fun sleepSpots(r: Office.Room) = BuildingSpots.BEDS[loungeOf(r)].orEmpty()

    override fun walkSpots(level: Int) = WALK.getOrNull(level).orEmpty()

    override fun bigSpot(r: Office.Room): Pt {
        gate(r)?.let { return it.second }
        val (x, y, w, h) = rect(r)
        return Pt(x + w / 2, y + h / 2)
    }

    /** a room's name tag: x, y and the height it stands at. */
    override fun namePin(r: Office.Room): Triple<Float, Float, Float> {
        val (x, y, w) = rect(r)
        // The tag sits 4 units below the top edge plus any extra drop for that room.
        return Triple(x + w / 2, y + 4f + (PIN_DOWN[r] ?: 0f), PIN_UP)
    }

    /** projects a hub point as if on the ground floor. */
    override fun hubView(x: Float, y: Float, z: Float) = picture.project(x, y, z, F1)

    /** a room's door as (inside point, outside point), when it has one */
    fun gate(r: Office.Room) = GATES[place(r)]

    private fun dist(a: Pt, b: Pt) = hypot(a.x - b.x, a.y - b.y)

    /** the blocked rectangle around a bed on the given floor */
    fun bedFoot(bed: Pt, level: Int): FloatArray =
        BED_FOOT[level].let { floatArrayOf(bed.x - it[0], bed.y - it[1], it[0] + it[2], it[1] + it[3]) }

    /**
     * whether the segment a→b passes through the rectangle f (segment clipping); the rectangle is
     * shrunk by a small slack so a point exactly on its edge does not count as inside.
     */
    fun crosses(a: Pt, b: Pt, f: FloatArray): Boolean {
        val s = 0.01f
        var lo = 0f; var hi = 1f
        val dx = b.x - a.x; val dy = b.y - a.y
        // Liang–Barsky clipping: each (p, q) pair bounds the segment parameter t by one rectangle
        // side, and inside means p*t <= q. The slack s moves every side inward by 0.01, so a leg
        // that only touches an edge or runs along it is not counted as crossing.
        val cut = listOf(-dx to a.x - (f[0] + s), dx to f[0] + f[2] - s - a.x,
            -dy to a.y - (f[1] + s), dy to f[1] + f[3] - s - a.y)
        for ((p, q) in cut) when {
            // A leg parallel to this side (p == 0) crosses the rectangle only if it already lies
            // on the inner side; q < 0 means it stays wholly outside.
            p == 0f -> if (q < 0f) return false
            else -> { val t = q / p; when {
                // Negative p means the segment enters through this side, so t raises the lower
                // bound; positive p means it leaves, so t lowers the upper bound. If the bounds
                // cross, the segment misses the rectangle.
                p < 0f -> { if (t > hi) return false; if (t > lo) lo = t }
                else -> { if (t < lo) return false; if (t < hi) hi = t }
            } }
        }
        // The strict test means a leg that meets the shrunk rectangle at a single point does not
        // count.
        return lo < hi
    }

    /**
     * the graph node to enter or leave at for `room`: its door when it has one, else the nearest
     * node inside the room when p is inside it, else the nearest node on the floor.
     */
    private fun entry(p: Pt, room: Office.Room?, level: Int): Int {
        val w = WAYS[level]
        if (room != null && level(room) == level) {
            // A door always wins, even when p is not inside the room, so walks into or out of a
            // gated room pass its door point.
            gate(room)?.let { return w.node(it.first) }
            val q = rooms.getValue(place(room))
            if (inside(p, q))
                w.nodes.indices.filter { inside(w.nodes[it], q) }
                    .minByOrNull { dist(w.nodes[it], p) }?.let { return it }
        }
        // minBy throws on an empty graph, so every floor needs at least one lane node.
        return w.nodes.indices.minBy { dist(w.nodes[it], p) }
    }

    /**
     * Seeding the fold with from drops consecutive duplicates, including a leading spot equal to
     * from, and then drops the seed.
     */
    private fun tidy(p: List<Spot>, from: Spot) =
        p.fold(listOf(from)) { a, q -> if (a.last() == q) a else a + q }.drop(1)

    /**
     * The path between two spots: along the floor's graph on one floor, via the lifts between
     * floors. Without a graph path, a same-floor walk goes straight and a cross-floor one jumps.
     */
    override fun route(from: Spot, fromRoom: Office.Room?, to: Spot, toRoom: Office.Room): List<Spot> {
        // lounges are open rooms, so walks inside them still follow the graph
        val bars = toRoom == Office.Room.LOUNGE || toRoom == Office.Room.F2_LOUNGE
        // Within one non-lounge room the walk goes straight, turning only around beds.
        if (fromRoom == toRoom && !bars && from.level == to.level) return aside(from, listOf(to))
        if (from.level == to.level) {
            val w = WAYS[to.level]
            val way = w.along(entry(from.p, fromRoom, from.level), entry(to.p, toRoom, to.level))
                ?: return aside(from, listOf(to))
            // The destination spot is appended after the last graph node; tidy drops repeats,
            // including a first node that equals from.
            return aside(from, tidy(way.map { Spot(w.nodes[it], to.level) } + to, from))
        }
        val a = WAYS[from.level]; val b = WAYS[to.level]
        val down = a.along(entry(from.p, fromRoom, from.level), a.node(LIFTS[from.level]))
            ?: return listOf(to)
        val up = b.along(b.node(LIFTS[to.level]), entry(to.p, toRoom, to.level))
            ?: return listOf(to)
        return aside(from, tidy(down.map { Spot(a.nodes[it], from.level) } + up.map { Spot(b.nodes[it], to.level) } + to, from))
    }

    /**
     * A short wander along the floor's graph from the current spot. `pick` chooses among the
     * candidate walks and may be negative.
     */
    override fun stroll(from: Spot, room: Office.Room, pick: Int): List<Spot> {
        val w = WAYS[from.level]
        val start = entry(from.p, room, from.level)
        // Keeps walks of 2 to 9 nodes that actually move.
        var ways = WALK[from.level].map { w.nodes.indexOf(it) }.filter { it != start }
            .mapNotNull { w.along(start, it) }.filter { it.size in 2..9 }
        // from outside the room, skip walks that pass through it
        rooms[room]?.let { q ->
            if (!inside(from.p, q)) ways = ways.filter { way -> way.none { inside(w.nodes[it], q) } }
        }
        // An empty list means stay in place.
        if (ways.isEmpty()) return emptyList()
        // floorMod maps any pick, negative too, into range; for example pick = -1 with 4 walks
        // chooses the last one.
        return aside(from, tidy(ways[Math.floorMod(pick, ways.size)].map { Spot(w.nodes[it], from.level) }, from))
    }

    // walking routes ////////////////////////////////////////////////////////////////////

    /** inserts detour points around beds between consecutive spots on the same floor. */
    override fun aside(from: Spot, path: List<Spot>): List<Spot> {
        var at = from
        return path.flatMap { to ->
            val cut = if (to.level == at.level) round(at.p, to.p, at.level) else emptyList()
            (cut.map { Spot(it, at.level) } + to).also { at = to }
        }
    }

    /** true when none of the rectangles in `feet` lies across the leg. */
    private fun clear(a: Pt, b: Pt, feet: List<FloatArray>) = feet.none { crosses(a, b, it) }

    /** the via-points around a bed when the straight line would walk through it, else nothing. */
    private fun round(a: Pt, b: Pt, level: Int): List<Pt> {
        // bed feet on this floor that contain neither end of the leg
        val near = BEDS_ON[level].map { (bed, r) -> bedFoot(bed, level) to r }
        // A foot that already holds an end of the leg is left out, or a walker standing beside a
        // bed could never leave or reach it.
        val bar = near.map { (f, _) -> f }.filter { !inside(a, it) && !inside(b, it) }
        // A leg that clears every foot gets no detour, and the graph search is skipped.
        if (bar.isEmpty() || clear(a, b, bar)) return emptyList()
        // turn points around each bed foot, inside its room and outside every blocking foot
        val turns = near.flatMap { (f, r) ->
            listOf(f[0] - BED_ROUND, f[0] + f[2] / 2, f[0] + f[2] + BED_ROUND).flatMap { x ->
                listOf(f[1] - BED_ROUND, f[1] + f[3] / 2, f[1] + f[3] + BED_ROUND).map { y -> Pt(x, y) }
            }.filter { pt -> inside(pt, r) && bar.none { inside(pt, it) } }
        }
        // shortest clear path from a through the turn points to b
        val nodes = listOf(a) + turns + b
        // Dijkstra over a complete visibility graph: any two nodes are linked when the straight
        // leg between them clears every blocking foot.
        val ds = DoubleArray(nodes.size) { Double.MAX_VALUE }; ds[0] = 0.0
        val back = IntArray(nodes.size) { -1 }; val done = BooleanArray(nodes.size)
        while (true) {
            val i = nodes.indices.filter { !done[it] && ds[it] < Double.MAX_VALUE }
                .minByOrNull { ds[it] } ?: break
            // Stopping once b is settled keeps the cost down; b is always the last node.
            done[i] = true; if (i == nodes.size - 1) break
            for (j in nodes.indices) if (!done[j] && clear(nodes[i], nodes[j], bar)) {
                val d = ds[i] + dist(nodes[i], nodes[j])
                if (d < ds[j]) { ds[j] = d; back[j] = i }
            }
        }
        // b unreachable: no detour
        if (back[nodes.size - 1] < 0) return emptyList()
        // The back chain starts at b's predecessor and stops before index 0 (a), so only the turn
        // points are returned; b is added by the caller.
        return generateSequence(back[nodes.size - 1]) { back[it] }.takeWhile { it > 0 }.map { nodes[it] }.toList().reversed()
    }

    // distance from p to the segment a–b
    private fun off(p: Pt, a: Pt, b: Pt): Float {
        val dx = b.x - a.x; val dy = b.y - a.y; val l = dx * dx + dy * dy
        // k is the projection of p onto the segment, clamped to [0, 1]; a zero-length segment
        // gives k = 0, the distance to a.
        val k = if (l == 0f) 0f else (((p.x - a.x) * dx + (p.y - a.y) * dy) / l).coerceIn(0f, 1f)
        return hypot(p.x - (a.x + k * dx), p.y - (a.y + k * dy))
    }

    /** delegates to the shared room test. */
    fun inside(p: Pt, r: FloatArray, pad: Float = 0f) = OfficeFloor.inside(p, r, pad)

    /** the floor's graph as edges, each listed once */
    fun ways(level: Int): List<Pair<Pt, Pt>> {
        val w = WAYS[level]
        // Links are stored both ways, so keeping only j > i lists each edge once.
        return w.nodes.indices.flatMap { i -> w.links[i].filter { it > i }.map { w.nodes[i] to w.nodes[it] } }
    }

    /**
     * A floor's walkway graph: lane points and door points are nodes, linked in order along each
     * lane segment, and each door's inside point is linked to its outside point.
     */
    private class Ways(lanes: List<List<Pt>>, gates: List<Pair<Pt, Pt>>) {
        val nodes = ArrayList<Pt>()
        val links = ArrayList<MutableList<Int>>()

        fun node(p: Pt): Int {
            // Nodes are matched by exact point equality, so shared lane corners must use the same
            // coordinates.
            val at = nodes.indexOf(p)
            if (at >= 0) return at
            nodes.add(p); links.add(mutableListOf()); return nodes.lastIndex
        }

        private fun link(a: Int, b: Int) {
            // Skips self-links and repeats, keeping the links list symmetric and free of
            // duplicates.
            if (a != b && b !in links[a]) { links[a].add(b); links[b].add(a) }
        }

        // whether p lies on the segment a–b, within half a unit
        private fun on(p: Pt, a: Pt, b: Pt): Boolean {
            val ab = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
            // The cross product equals the distance from the line times the segment length, so
            // this keeps points within half a unit of the line.
            if (kotlin.math.abs(ab) > 0.5f * hypot(b.x - a.x, b.y - a.y)) return false
            return p.x in (minOf(a.x, b.x) - 0.5f)..(maxOf(a.x, b.x) + 0.5f) &&
                p.y in (minOf(a.y, b.y) - 0.5f)..(maxOf(a.y, b.y) + 0.5f)
        }

        init {
            lanes.flatten().forEach { node(it) }
            gates.forEach { node(it.second) }
            // every node lying on a lane segment is chained to its neighbours along that segment
            for (line in lanes) for ((a, b) in line.zipWithNext()) {
                // A door point or a crossing lane point that lies on this segment splits it, so
                // nodes are chained in order of distance from a rather than only a to b.
                nodes.filter { on(it, a, b) }.sortedBy { dist(a, it) }
                    .zipWithNext().forEach { (p, q) -> link(node(p), node(q)) }
            }
            // Each door's inside point is a node only through node() here, joined to its outside
            // point.
            gates.forEach { (inside, out) -> link(node(inside), node(out)) }
        }

        /** Dijkstra: the node indices from `from` to `to`, or null when unreachable. */
        fun along(from: Int, to: Int): List<Int>? {
            val best = FloatArray(nodes.size) { Float.MAX_VALUE }; val prev = IntArray(nodes.size) { -1 }
            val open = HashSet<Int>(); best[from] = 0f; open.add(from)
            while (open.isNotEmpty()) {
                // A linear scan of the open set instead of a heap; the graphs here are small.
                val i = open.minBy { best[it] }; open.remove(i); if (i == to) break
                for (j in links[i]) {
                    val d = best[i] + dist(nodes[i], nodes[j])
                    if (d < best[j]) { best[j] = d; prev[j] = i; open.add(j) }
                }
            }
            // to was never reached.
            if (best[to] == Float.MAX_VALUE) return null
            // prev of the start stays -1, so the sequence ends there. When from == to the result
            // is just [from].
            return generateSequence(to) { prev[it].takeIf { p -> p >= 0 } }.toList().reversed()
        }
    }
}
