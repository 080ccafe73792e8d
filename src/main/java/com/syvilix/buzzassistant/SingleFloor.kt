/*
 * Implements the office plan for a single floor: every room reports level 0, and upstairs rooms
 * are folded onto ground-floor rooms before use. Geometry, stands, lounge spots, routes and
 * strolls are all delegated to OfficeFloor.
 */
package com.syvilix.buzzassistant

/* ==========================================================
 Single-floor office plan: everything sits on level 0, and the
 upstairs rooms are mapped onto their ground-floor counterparts.
========================================================== */

object SingleFloor : OfficePlan {

    override val picture get() = OfficeIso.SINGLE
    override val rooms get() = OfficeFloor.ROOMS
    override fun level(r: Office.Room) = 0
    /**
     * Upstairs rooms map to a ground-floor room; for example, F2_CS places into SALES, and
     * unlisted rooms place into themselves.
     */
    override fun place(r: Office.Room) = when (r) {
        Office.Room.F1_DEV, Office.Room.F1_FIX, Office.Room.F2_DEV -> Office.Room.PLATFORM
        Office.Room.F1_DESIGN, Office.Room.F2_PLAN -> Office.Room.DESIGN
        Office.Room.F1_SALES, Office.Room.F2_SALES, Office.Room.F2_CS -> Office.Room.SALES
        Office.Room.F2_BOSS -> Office.Room.BOSS
        Office.Room.F2_LOUNGE -> Office.Room.LOUNGE
        else -> r
    }

    /**
     * Every room shares the one LOUNGE, whatever its argument.
     */
    override fun loungeOf(r: Office.Room) = Office.Room.LOUNGE
    override fun stands(r: Office.Room) = OfficeFloor.stands(r)
    override val meeting get() = OfficeFloor.MEETING
    override val meetingSeats get() = 7
    override fun loungeSpots(r: Office.Room) = OfficeFloor.LOUNGE
    override fun bigSpot(r: Office.Room) = OfficeFloor.bigSpot(r)
    /**
     * Spots are unwrapped to their points for OfficeFloor, and each returned point is wrapped back
     * into a Spot.
     */
    override fun route(from: OfficePlan.Spot, fromRoom: Office.Room?, to: OfficePlan.Spot, toRoom: Office.Room) =
        OfficeFloor.route(from.p, fromRoom, to.p, toRoom).map { OfficePlan.Spot(it) }
    override fun stroll(from: OfficePlan.Spot, room: Office.Room, pick: Int) =
        OfficeFloor.stroll(from.p, room, pick).map { OfficePlan.Spot(it) }
    override fun namePin(r: Office.Room): Triple<Float, Float, Float> {
        // The pin's x is offset 70 for BOSS and 4 otherwise; its third value is 84 for LOUNGE and
        // 46 otherwise.
        val (x, y) = OfficeFloor.rect(r)
        return Triple(x + if (r == Office.Room.BOSS) 70f else 4f, y + 4f, if (r == Office.Room.LOUNGE) 84f else 46f)
    }

    override val hubAt = OfficeIso.Pt(665f, 373f)
    override val hubOy = 160f
    override val wallScreen = true
}
