package com.syvilix.buzzassistant

/**
 * Isometric office projection: forward and inverse math plus the layer and
 * picture config.
 */
object OfficeIso {
    const val PLAN_W = 1200f
    const val PLAN_H = 760f
    // Base scale of the projection axes (AX ≈ K·cos30°, AY = K·sin30°).
    private const val K = 0.68f
    private const val AX = 0.58888f
    private const val AY = 0.34f
    private const val ZK = 0.86f
    private const val OX = 510f
    const val OY = 160f
    const val VIEW_W = 1280f
    const val VIEW_H = 880f

    /**
     * One overlay image: asset file, its rect in view space, and the plan y
     * from which its band starts.
     */
    data class Layer(
        val file: String,           // asset name
        val x: Float, val y: Float,
        val w: Float, val h: Float,
        val fromY: Float,
    )

    /** One drawable level: its projection origin, band cuts and image parts. */
    class Level(
        val oy: Float,
        /** Plan y cuts between this level's z bands. */
        val bandYs: List<Float>,
        val parts: List<Part>,
        /** 2D level: no iso projection — world (x,y) IS screen, z just lifts
         *  it up. Depth = y (front rows draw last). */
        val flat: Boolean = false,
        /** Content extent. */
        val w: Float = PLAN_W,
        val h: Float = PLAN_H,
    ) {
        /** Iso projection at this level's origin; flat levels are lifted by z directly. */
        fun project(x: Float, y: Float, z: Float = 0f): Pt =
            if (flat) Pt(x, oy + y - z)
            else OfficeIso.project(x, y, z, oy)

        /** The floor point (z = 0) under a picture point; inverts [project], flat levels included. */
        fun floorAt(vx: Float, vy: Float): Pt = if (flat) Pt(vx, vy - oy) else OfficeIso.floorAt(vx, vy, oy)

        /**
         * Flat levels sort by y alone, so x never changes the drawing order there.
         */
        fun depth(x: Float, y: Float): Float =
            if (flat) y else OfficeIso.depth(x, y)

        /** z band an object at floor-depth y belongs to. */
        fun band(y: Float): Int = bandYs.count { y >= it }

        /**
         * Band indices run from 0 to bandYs.size, so a level with no cuts has exactly one band,
         * band 0.
         */
        val bands: Int get() = bandYs.size + 1
    }

    /** @param band z band index the part is drawn with. */
    data class Part(val file: String, val x: Float, val y: Float, val w: Float, val h: Float, val band: Int)

    class Picture(
        val viewW: Float,
        val viewH: Float,
        val levels: List<Level>,
        /** Person scale on this picture. */
        val person: Float = 2.3f,
        /** Floor height. */
        val floorH: Float = VIEW_H,
        /** Offset above the floor. */
        val floorAbove: Float = 150f,
    ) {
        /**
         * The level index must be within levels, or the lookup throws.
         */
        fun project(x: Float, y: Float, z: Float = 0f, level: Int = 0): Pt =
            levels[level].project(x, y, z)

        fun depth(level: Int, x: Float, y: Float): Float = levels[level].depth(x, y)
    }

    /** Dark map art, one layer per z band (full, mid, bottom). */
    val LAYERS = listOf(
        Layer("map_dark",            0f,    0f,  VIEW_W, VIEW_H,  0f),
        Layer("map_dark_mid",        473.6f, 344f, 582.4f, 384.8f, MID_Y),
        Layer("map_dark_bot",        89.6f, 313.6f, 790.8f, 496.8f, BOTTOM_Y),
    )
    /**
     * These are const, so they are inlined at compile time and LAYERS above already sees their
     * values despite being declared first.
     */
    const val MID_Y = 250f
    const val BOTTOM_Y = 548f

    /** Single-level picture built from LAYERS, one part per band. */
    val SINGLE = Picture(VIEW_W, VIEW_H, listOf(
        Level(OY, listOf(MID_Y, BOTTOM_Y),
            LAYERS.mapIndexed { i, l -> Part(l.file, l.x, l.y, l.w, l.h, i) })))

    /**
     * Plan point (0, 0) maps to (OX, oy), and x - y drives screen x while x + y drives screen y. z
     * lifts the point up by ZK per unit.
     */
    fun project(x: Float, y: Float, z: Float = 0f, oy: Float = OY): Pt =
        Pt(OX + (x - y) * AX, oy + (x + y) * AY - z * ZK)

    /** Inverse of project at z = 0. */
    fun floorAt(vx: Float, vy: Float, oy: Float = OY): Pt {
        // Inverts project at z = 0. For example, project(100, 50) gives (539.444, 211), so a =
        // 29.444 / 0.58888 = 50 and b = 51 / 0.34 = 150, which yields x = 100 and y = 50.
        val a = (vx - OX) / AX
        val b = (vy - oy) / AY
        return Pt((a + b) / 2, (b - a) / 2)
    }

    /** Painter's-order depth: higher = drawn later = in front. */
    fun depth(x: Float, y: Float): Float = x + y

    /** Which z band an object at floor-depth `y` belongs to. */
    fun band(y: Float): Int = when {
        // These cuts match SINGLE's bandYs, and a y equal to a cut goes to the higher band here as
        // in Level.band.
        y < MID_Y -> 0
        y < BOTTOM_Y -> 1
        else -> 2
    }

    data class Pt(val x: Float, val y: Float)

    /** Building picture: two flat floors stacked, floor 2 on top and floor 1
     *  below it after FLOOR_GAP. */
    const val FLOOR_W = 1536f   // floor render size
    const val FLOOR_H = 1024f
    /** Stack gap between the 2 floors (drawn content units). */
    const val FLOOR_GAP = 32f
    const val BUILDING_W = FLOOR_W                                        // 1536
    const val BUILDING_H = FLOOR_H * 2f + FLOOR_GAP                       // 2080
    /**
     * Level 0 is floor 1, placed at FLOOR_H + FLOOR_GAP = 1056 below floor 2, which is level 1 at
     * origin 0.
     */
    val BUILDING = Picture(BUILDING_W, BUILDING_H, listOf(
        Level(FLOOR_H + FLOOR_GAP, emptyList(), listOf(
            Part("building_floor1", 0f, FLOOR_H + FLOOR_GAP, FLOOR_W, FLOOR_H, 0),
        ), flat = true, w = FLOOR_W, h = FLOOR_H),
        Level(0f, emptyList(), listOf(
            Part("building_floor2", 0f, 0f, FLOOR_W, FLOOR_H, 0),
        ), flat = true, w = FLOOR_W, h = FLOOR_H),
    ), person = 3.75f, floorH = FLOOR_H, floorAbove = 0f)

}
