package com.syvilix.buzzassistant

import kotlin.math.hypot

/**
 * The building, in floor coordinates.
 */
object OfficeFloor {

    /** Room rectangles, floor coordinates: x, y, width, height. */
    val ROOMS: Map<Office.Room, FloatArray> = mapOf(
        Office.Room.LOUNGE to floatArrayOf(24f, 24f, 372f, 446f),
        Office.Room.BOSS to floatArrayOf(410f, 24f, 240f, 196f),
        Office.Room.PLATFORM to floatArrayOf(660f, 24f, 260f, 196f),
        Office.Room.DESIGN to floatArrayOf(930f, 24f, 246f, 196f),
        Office.Room.UNASSIGNED to floatArrayOf(410f, 250f, 110f, 220f),
        Office.Room.CONTENT to floatArrayOf(910f, 250f, 126f, 246f),
        Office.Room.FINANCE to floatArrayOf(1046f, 250f, 130f, 246f),
        Office.Room.SALES to floatArrayOf(24f, 548f, 176f, 188f),
        Office.Room.RESEARCH to floatArrayOf(210f, 548f, 176f, 188f),
        Office.Room.FOOD to floatArrayOf(396f, 548f, 150f, 188f),
        Office.Room.TRADING to floatArrayOf(556f, 548f, 150f, 188f),
        Office.Room.ONE_PIECE to floatArrayOf(716f, 548f, 244f, 188f),
        Office.Room.SERVER to floatArrayOf(970f, 548f, 206f, 188f)
    )

    /** Where a resident stands in each room. */
    private val STANDS: Map<Office.Room, List<OfficeIso.Pt>> = mapOf(
        Office.Room.BOSS to pts(630, 130, 596, 198, 520, 200, 446, 206),
        Office.Room.PLATFORM to pts(868, 172, 904, 118, 682, 138, 700, 204, 800, 206),
        Office.Room.DESIGN to pts(1128, 104, 1040, 150, 962, 192, 1160, 204),
        Office.Room.UNASSIGNED to pts(508, 324, 508, 408, 470, 452, 424, 280),
        Office.Room.CONTENT to pts(1018, 444, 930, 396, 962, 482, 1002, 380),
        Office.Room.FINANCE to pts(1084, 326, 1084, 418, 1112, 474, 1160, 360),
        Office.Room.SALES to pts(76, 694, 186, 624, 40, 650, 186, 704),
        Office.Room.RESEARCH to pts(318, 634, 250, 700, 300, 716, 370, 640),
        Office.Room.FOOD to pts(522, 650, 470, 722, 530, 722, 416, 704),
        Office.Room.TRADING to pts(690, 650, 580, 706, 640, 720, 690, 716),
        Office.Room.SERVER to pts(990, 700, 1050, 640, 990, 640, 1110, 722)
    )

    /** Spots in the meeting area. */
    val MEETING: List<OfficeIso.Pt> = pts(783, 617, 822, 617, 861, 617, 900, 617, 803, 686, 842, 686, 881, 686) +
        pts(738, 650, 944, 606, 740, 712, 790, 722, 860, 722, 932, 716)
    const val MEETING_SEATS = 7

    /** Lounge floor spots. */
    val LOUNGE: List<OfficeIso.Pt> = pts(122, 256, 169, 262, 216, 262, 269, 262, 322, 262) +
        pts(372, 290, 372, 335, 372, 380, 372, 425) +
        pts(191, 102, 231, 102, 150, 222, 195, 222, 290, 225) +
        pts(215, 390, 372, 458, 345, 235, 240, 225) +
        pts(215, 458, 250, 430, 386, 262) +
        pts(80, 458, 125, 458, 170, 458) +
        pts(215, 300, 215, 345, 270, 390, 315, 390, 330, 440, 290, 458)

    /** Corridor lines of the walk graph. */
    const val TOP = 235f
    const val BOTTOM = 522f
    const val LEFT = 530f
    const val RIGHT = 900f

    // Walk graph: points and, per point, the indices of its neighbours.
    private val nodes = ArrayList<OfficeIso.Pt>()
    private val links = ArrayList<MutableList<Int>>()

    /**
     * Points that are equal by equals share one index. nodes and links always grow together, so
     * their indices stay aligned.
     */
    private fun node(p: OfficeIso.Pt): Int {
        val i = nodes.indexOf(p)
        if (i >= 0) return i
        nodes.add(p)
        links.add(ArrayList())
        return nodes.size - 1
    }

    private fun link(a: OfficeIso.Pt, b: OfficeIso.Pt) {
        val i = node(a)
        val j = node(b)
        // Skips self links and repeat links. Edges are stored both ways, so the graph is
        // undirected.
        if (i != j && j !in links[i]) {
            links[i].add(j)
            links[j].add(i)
        }
    }

    private fun chain(p: List<OfficeIso.Pt>) = p.zipWithNext { a, b -> link(a, b) }

    /** Walkable nodes: every node except room doors, the lounge door excepted. */
    val WALK: List<OfficeIso.Pt>

    private fun dist(a: OfficeIso.Pt, b: OfficeIso.Pt) =
        hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

    // Lounge aisle and bar points, joined into the walk graph below.
    private val AISLE = pts(169, 262, 269, 262, 345, 250, 372, 335, 372, 440, 300, 470)
    private val BAR = pts(191, 112, 231, 112)

    /**
     * In the lounge the chosen aisle or bar point is already a node once init has run, so indexOf
     * finds it.
     */
    private fun entry(p: OfficeIso.Pt, room: Office.Room?): Int = when {
        // In a room: start at its door.
        room != null && room != Office.Room.LOUNGE -> node(gate(room).first)
        // In the lounge: the aisle or bar point closest to p.
        room == Office.Room.LOUNGE -> nodes.indexOf((AISLE + BAR).minBy { dist(it, p) })
        // On the open floor: the closest node.
        else -> nodes.indices.minBy { dist(nodes[it], p) }
    }

    /**
     * Shortest path by straight-line edge length. Each round takes the open node with the least
     * cost and stops once `to` is taken. Returns the node indices from `from` to `to` inclusive,
     * or null if `to` cannot be reached.
     */
    private fun along(from: Int, to: Int): List<Int>? {
        val best = FloatArray(nodes.size) { Float.MAX_VALUE }
        val prev = IntArray(nodes.size) { -1 }
        val open = hashSetOf<Int>()
        best[from] = 0f
        open += from
        while (open.isNotEmpty()) {
            val cur = open.minBy { best[it] }
            open -= cur
            if (cur == to) break
            for (n in links[cur]) {
                val d = best[cur] + dist(nodes[cur], nodes[n])
                if (d < best[n]) {
                    best[n] = d
                    prev[n] = cur
                    open += n
                }
            }
        }
        if (best[to] == Float.MAX_VALUE) return null
        // Follows prev back from `to` until it reaches -1, which only `from` keeps, then reverses.
        var path = generateSequence(to) { prev[it].takeIf { p -> p >= 0 } }.toList().reversed()
        return path
    }

    /** Drops consecutive duplicate points, starting from `from`, which itself is left out. */
    private fun tidy(p: List<OfficeIso.Pt>, from: OfficeIso.Pt) =
        p.fold(listOf(from)) { acc, q -> if (acc.last() == q) acc else acc + q }.drop(1)

    /** Waypoints from `from` to `to`. `fromRoom` is the room the walker is in (null on the open
     *  floor); `toRoom` the room the target lies in. */
    fun route(from: OfficeIso.Pt, fromRoom: Office.Room?, to: OfficeIso.Pt, toRoom: Office.Room): List<OfficeIso.Pt> {
        // Same room, not the lounge: walk straight across.
        if (fromRoom == toRoom && fromRoom != Office.Room.LOUNGE) return listOf(to)
        // With no path, the walker goes straight to the target.
        val path = along(entry(from, fromRoom), entry(to, toRoom)) ?: return listOf(to)
        // Appending `to` makes the exact target the last waypoint. tidy drops it when it equals
        // the final node.
        return tidy(path.map { nodes[it] } + to, from)
    }

    /** A short walk from `from` to one of the walkable spots, chosen by `pick`. */
    fun stroll(from: OfficeIso.Pt, room: Office.Room, pick: Int): List<OfficeIso.Pt> {
        val start = entry(from, room)
        val paths = WALK.map { nodes.indexOf(it) }
            .filter { it != start }
            .mapNotNull { along(start, it) }
            // Short paths only.
            .filter { it.size in 2..9 }
        if (paths.isEmpty()) return emptyList()
        // floorMod keeps a negative pick in range: pick -1 with 5 paths gives index 4.
        return tidy(paths[Math.floorMod(pick, paths.size)].map { nodes[it] }, from)
    }

    /** True if p lies inside rectangle r shrunk by pad on each side. */
    fun inside(p: OfficeIso.Pt, r: FloatArray, pad: Float = 0f): Boolean =
        p.x > r[0] + pad && p.x < r[0] + r[2] - pad &&
            p.y > r[1] + pad && p.y < r[1] + r[3] - pad

    /**
     * Keeping only it > i lists each undirected edge once.
     */
    fun ways(): List<Pair<OfficeIso.Pt, OfficeIso.Pt>> =
        nodes.indices.flatMap { i -> links[i].filter { it > i }.map { nodes[i] to nodes[it] } }

    /**
     * Takes x, y pairs and needs an even count. A lone trailing value fails on it[1].
     */
    private fun pts(vararg n: Int) = n.toList().chunked(2).map { OfficeIso.Pt(it[0].toFloat(), it[1].toFloat()) }

    fun rect(r: Office.Room) = ROOMS.getValue(r)

    fun center(r: Office.Room): OfficeIso.Pt {
        val f = rect(r)
        return OfficeIso.Pt(f[0] + f[2] / 2, f[1] + f[3] / 2)
    }

    fun stands(r: Office.Room) = STANDS[r] ?: emptyList()

    /** A spot in front of a room: left of its center, on the top corridor or just above the bottom one. */
    fun bigSpot(r: Office.Room): OfficeIso.Pt {
        val f = rect(r)
        return OfficeIso.Pt(
            f[0] + f[2] / 2 - 40f,
            if (f[1] < 300f) TOP else BOTTOM - 8f
        )
    }

    /** The gate an agent passes through: the spot just inside the door, and the floor point just
     *  outside it. */
    fun gate(r: Office.Room): Pair<OfficeIso.Pt, OfficeIso.Pt> {
        // Unpacks the FloatArray as x, y, width, height.
        val (x, y, w, h) = rect(r)
        val ins: OfficeIso.Pt
        val out: OfficeIso.Pt
        when {
            r == Office.Room.LOUNGE -> {
                ins = OfficeIso.Pt(345f, 250f)
                out = OfficeIso.Pt(400f, TOP)
            }
            // A side door onto the LEFT line.
            r == Office.Room.UNASSIGNED -> {
                ins = OfficeIso.Pt(x + w - 8f, 360f)
                out = OfficeIso.Pt(530f, 360f)
            }
            // Top row opens onto TOP, the middle and bottom rows onto BOTTOM.
            y < 100f -> {
                ins = OfficeIso.Pt(x + w / 2, y + h - 8f)
                out = OfficeIso.Pt(x + w / 2, TOP)
            }
            y < 300f -> {
                ins = OfficeIso.Pt(x + w / 2, y + h - 8f)
                out = OfficeIso.Pt(x + w / 2, BOTTOM)
            }
            else -> {
                // Bottom-row doors sit on the top wall, so the inside spot is 10 below y.
                ins = OfficeIso.Pt(x + w / 2, y + 10f)
                out = OfficeIso.Pt(x + w / 2, BOTTOM)
            }
        }
        return ins to out
    }

    /**
     * Runs after every property above it, so the rectangles, AISLE and BAR already exist here.
     * WALK is assigned at the end, so everything in the graph must be linked before that line.
     */
    init {
        val gates = Office.Room.entries.filter { it in ROOMS }.map { gate(it) }
        val outs = gates.map { it.second }
        // Adding each door's outside x to the corridor makes the sorted chain link every top-row
        // door into the TOP line. distinct() stops two equal x values from becoming a zero-length
        // self link.
        val topXs = (listOf(400f, LEFT, 700f, RIGHT, 1150f) + outs.filter { it.y == TOP }.map { it.x }).distinct().sorted()
        // 396 is where the lounge's lower exit meets BOTTOM (see the aisle chain below), so that
        // point joins the bottom corridor.
        val bottomXs = (listOf(60f, LEFT, 715f, RIGHT, 1150f) + outs.filter { it.y == BOTTOM }.map { it.x } + 396f)
            .distinct().sorted()
        chain(topXs.map { OfficeIso.Pt(it, TOP) })
        chain(bottomXs.map { OfficeIso.Pt(it, BOTTOM) })
        // A point shared with the corridor chains, such as (530, 235), is the same node, so these
        // vertical lines cross the horizontal ones there.
        chain(listOf(TOP, 300f, 360f, 440f, BOTTOM).map { OfficeIso.Pt(LEFT, it) })
        chain(listOf(TOP, 300f, 440f, BOTTOM).map { OfficeIso.Pt(RIGHT, it) })

        // A ring in the middle of the floor, tied to the LEFT and RIGHT lines.
        val ring = pts(640, 300, 790, 300, 790, 440, 640, 440)
        // Repeating the first point closes the ring back onto its start.
        chain(ring + ring.first())
        link(OfficeIso.Pt(LEFT, 300f), ring[0])
        link(ring[1], OfficeIso.Pt(RIGHT, 300f))
        link(OfficeIso.Pt(LEFT, 440f), ring[3])
        link(ring[2], OfficeIso.Pt(RIGHT, 440f))

        // The lounge aisle, out to the top and bottom corridors.
        chain(AISLE.take(3) + OfficeIso.Pt(400f, TOP))
        chain(AISLE.drop(2).take(3) + OfficeIso.Pt(396f, 480f) + OfficeIso.Pt(396f, BOTTOM))
        link(AISLE[4], AISLE[5])
        // The bar, joined to the aisle.
        chain(BAR + OfficeIso.Pt(RIGHT - 660f, 225f) + AISLE[1])

        // Each door's inside spot is linked only to its outside point, so a door is entered and
        // left that way alone.
        for ((a, b) in gates) link(a, b)

        val gateIns = gates.map { it.first }.toSet()
        // Inside-door spots are left out so a stroll never ends in a doorway. The lounge door is
        // kept because the aisle passes through it.
        WALK = nodes.filter { it !in gateIns || it == gate(Office.Room.LOUNGE).first }
    }
}
