package com.syvilix.buzzassistant

import kotlin.Triple

/** 布局 = 建模几何(OfficeIso 的设计坐标) + 渲染画面(Picture, 含贴图/海拔/视角) 的组合。
 *  place() 把实体房间映射到地图上的等效房间。 */
interface OfficePlan {
    /**
     * Rendering half of the layout; project() delegates to it with a level, so each floor can map
     * to different screen coordinates.
     */
    val picture: OfficeIso.Picture
    /**
     * Design-space geometry keyed by room; the float layout per room is defined by the
     * implementation.
     */
    val rooms: Map<Office.Room, FloatArray>

    /** 房间所在楼层 (0 = 一楼) */
    fun level(r: Office.Room): Int

    /** 实体房间 → 地图上的等效房间 */
    fun place(r: Office.Room): Office.Room
    /**
     * Lounge area that serves room r; roomOf uses it for people whose location is LOUNGE.
     */
    fun loungeOf(r: Office.Room): Office.Room
    /**
     * Standing points inside room r.
     */
    fun stands(r: Office.Room): List<OfficeIso.Pt>
    /**
     * Meeting points, with meetingSeats giving the seat count alongside.
     */
    val meeting: List<OfficeIso.Pt>
    val meetingSeats: Int
    /**
     * Idle spots in the lounge that belongs to room r.
     */
    fun loungeSpots(r: Office.Room): List<OfficeIso.Pt>

    /** 睡觉用的座位/沙发; 默认没有 → 空表 */
    fun sleepSpots(r: Office.Room): List<OfficeIso.Pt> = emptyList()

    /** 该层的行走走廊点; 默认没有 → 空表 */
    fun walkSpots(level: Int): List<OfficeIso.Pt> = emptyList()

    /** 该房间里大桌/沙发的位置 */
    fun bigSpot(r: Office.Room): OfficeIso.Pt

    /** 从 from(所在 fromRoom) 到 to(所在 toRoom) 的路径 */
    fun route(
        from: Spot, fromRoom: Office.Room?,
        to: Spot, toRoom: Office.Room,
    ): List<Spot>

    /** 给路径终点侧挪一下免撞; 默认原样返回 */
    fun aside(from: Spot, path: List<Spot>): List<Spot> = path

    /** 从 from 在 room 里漫步的路径, pick 选择目的地 */
    fun stroll(from: Spot, room: Office.Room, pick: Int): List<Spot>

    /** 名牌挂在地图上的位置 */
    fun namePin(r: Office.Room): Triple<Float, Float, Float>  // x, y, z修正

    /**
     * Anchor point of the central hub on the map.
     */
    val hubAt: OfficeIso.Pt
    /** 中控投影用的高度偏移 (hubView 用) */
    val hubOy: Float
    /**
     * Projects with hubOy instead of a floor level, so hub elements use their own vertical offset
     * rather than a floor's.
     */
    fun hubView(x: Float, y: Float, z: Float = 0f): OfficeIso.Pt = OfficeIso.project(x, y, z, hubOy)
    val wallScreen: Boolean

    /** 角色所在的地图房间 (at=LOUNGE 时取其原房间对应的休息区) */
    fun roomOf(p: Office.Person): Office.Room =
        if (p.at == Office.Room.LOUNGE) loungeOf(place(p.home)) else place(p.at)

    /** 世界坐标 → level 层的画面坐标 */
    fun project(p: OfficeIso.Pt, z: Float = 0f, level: Int = 0): OfficeIso.Pt =
        picture.project(p.x, p.y, z, level)

    /** 路径上的一点: 位置 p 和所在楼层 level */
    data class Spot(val p: OfficeIso.Pt, val level: Int = 0)

    /**
     * current() builds a fresh plan from the company's office flag on every call, so it reflects
     * pack changes without caching.
     */
    companion object {
        // Picks the plan for the current company's office flag.
        fun current(): OfficePlan = of(Company.current.office)
        /** ours 且有楼栋包 → 多层 OfficeBuilding, 否则单层 SingleFloor */
        fun of(ours: Boolean): OfficePlan =
            if (ours && OfficeBuildingPack.current() != null) OfficeBuilding else SingleFloor
    }
}
