/*
 * Holds fixed pixel coordinates for a two-floor office map. Rooms, seats, lounge spots, beds,
 * doorways, corridor lines and lift points are each given as per-room or per-floor lists. The
 * point lists are written as flat integer arrays read as x,y pairs. The data is tied together by
 * shared coordinates. Each GATES entry's corridor-side point appears as a vertex of a LANES
 * polyline on that room's floor; for example, BOSS's 705,230 starts the third 1F line. Polylines
 * join where they share a vertex, as 620,370 does for the first two 1F lines. Each LIFTS point is
 * the last vertex of a lane on its floor, so walking the lanes from a gate can reach the lift. In
 * MEETING, the first seven points are the conference-table seats counted by MEETING_SEATS, and the
 * remaining five are extra spots; code indexing it by seat must keep that order.
 */
package com.syvilix.buzzassistant

/**
 * オフィス建物の座標カタログ。部屋の範囲・席・寝床・出入口・通路・リフトを保持する。
 */
object BuildingSpots {

    // 部屋bbox
    val ROOMS_1F: Map<Office.Room, FloatArray> = mapOf(
        Office.Room.BOSS       to r(140, 112, 480, 180),
        Office.Room.F1_DEV     to r(870, 112, 470, 175),
        Office.Room.F1_SALES   to r(45, 405, 455, 85),
        Office.Room.F1_FIX     to r(45, 590, 455, 70),
        Office.Room.ONE_PIECE  to r(70, 780, 425, 150),
        Office.Room.F1_DESIGN  to r(760, 780, 430, 155),
        Office.Room.LOUNGE     to r(725, 430, 750, 200),
        Office.Room.UNASSIGNED to r(575, 330, 105, 610), // 回廊
    )
    /**
     * ROOMS_1F and ROOMS_2F share no keys, so which map holds a room tells its floor and which
     * LANES list and LIFTS index apply to it. GATES has an entry for every key in both maps except
     * UNASSIGNED, which is the 1F corridor and has no doorway. STANDS covers every room in both
     * maps except ONE_PIECE, LOUNGE and F2_LOUNGE. For those rooms, spots come only from MEETING,
     * LOUNGES and BEDS. A lookup that assumes every room has seats in STANDS therefore gets null
     * for them. A room added here needs matching entries in GATES and in one of the spot tables,
     * and its gate's outer point must lie on that floor's lanes.
     */
    val ROOMS_2F: Map<Office.Room, FloatArray> = mapOf(
        Office.Room.F2_BOSS     to r(100, 112, 425, 163),
        Office.Room.F2_DEV      to r(598, 112, 360, 160),
        Office.Room.F2_PLAN     to r(1008, 112, 390, 160),
        Office.Room.RESEARCH    to r(85, 335, 350, 162),
        Office.Room.SERVER      to r(610, 335, 335, 160),
        Office.Room.F2_CS       to r(1055, 365, 380, 130),
        Office.Room.F2_SALES    to r(60, 625, 285, 92),
        Office.Room.CONTENT     to r(468, 625, 280, 92),
        Office.Room.FINANCE     to r(812, 625, 278, 92),
        Office.Room.TRADING     to r(1150, 625, 300, 92),
        Office.Room.FOOD        to r(160, 770, 275, 170),
        Office.Room.F2_LOUNGE   to r(525, 830, 565, 110),
    )

    // 部屋ごとの席座標
    val STANDS: Map<Office.Room, List<OfficeIso.Pt>> = mapOf(
        Office.Room.BOSS to pts(intArrayOf(
            262,142,355,142,448,142,
            257,226,357,226,457,226,
            170,215, 560,210,
            540,125, 400,283)),
        Office.Room.F1_DEV to pts(intArrayOf(
            1025,136, 1142,136, 1262,136,
            1025,220, 1142,220, 1262,220,
            925,165, 1325,190,
            1085,210, 1200,278)),
        Office.Room.F1_SALES to pts(intArrayOf(
            152,429, 243,429, 332,429, 420,429,
            80,425, 198,418, 288,418, 376,418,
            )),
        Office.Room.F1_FIX to pts(intArrayOf(
            148,611, 239,611, 332,611, 427,611,
            85,625, 195,615, 285,615, 480,600,
            )),
        Office.Room.F1_DESIGN to pts(intArrayOf(
            879,800, 982,800, 1086,800,
            875,872, 982,872, 1090,872,
            790,900, 1150,875,
            1150,915, 930,922)),
        Office.Room.UNASSIGNED to pts(intArrayOf(
            600,400, 640,500, 600,720,
            645,800, 600,600, 645,690))
        ,
        Office.Room.F2_BOSS to pts(intArrayOf(
            296,152, 418,152, 295,219, 418,219,
            200,245, 354,250, 488,240, 354,185
            )),
        Office.Room.F2_DEV to pts(intArrayOf(
            692,151, 781,151, 868,151,
            692,218, 781,218, 870,218,
            625,200, 932,200,
            932,250))
        ,
        Office.Room.F2_PLAN to pts(intArrayOf(
            1108,151, 1198,151, 1292,151,
            1111,218, 1205,218, 1299,218,
            1040,200, 1355,240, 1252,250, 1158,250
            )),
        Office.Room.RESEARCH to pts(intArrayOf(
            171,391, 258,391, 348,391,
            172,447, 258,447, 349,447,
            110,430, 410,430,
            110,480, 213,430
            )),
        Office.Room.SERVER to pts(intArrayOf(
            697,391, 780,391, 863,391,
            697,447, 780,447, 863,447,
            630,430, 925,430,
            925,475
            )),
        Office.Room.F2_CS to pts(intArrayOf(
            1148,382, 1225,382, 1298,382, 1375,382,
            1152,447, 1230,447, 1307,447, 1383,447,
            1080,440, 1420,430,
            1420,475)),
        Office.Room.F2_SALES to pts(intArrayOf(
            123,646, 185,646, 247,646, 310,646,
            72,675, 130,698, 290,698
            )),
        Office.Room.CONTENT to pts(intArrayOf(
            528,646, 590,646, 652,646, 713,646,
            520,698, 570,698, 700,698
            )),
        Office.Room.FINANCE to pts(intArrayOf(
            860,646, 923,646, 986,646, 1048,646,
            860,698, 1000,698, 1082,640, 826,640
            )),
        Office.Room.TRADING to pts(intArrayOf(
            1208,646, 1275,646, 1343,646, 1415,646,
            1182,698, 1300,698, 1390,698, 1440,708)),
        Office.Room.FOOD to pts(intArrayOf(
            234,884, 281,884, 327,884, 375,884,
            190,905, 255,926, 345,926, 395,926)),
    )
    // 会議卓7席 ＋ 追加5席
    val MEETING: List<OfficeIso.Pt> = pts(intArrayOf(
        168,822, 209,822, 250,822, 290,822, 331,822, 371,822, 411,822)) +
        pts(intArrayOf(125,890, 220,918, 330,918, 440,918,
            465,860))

    // 会議卓の席数
    const val MEETING_SEATS = 7

    /**
     * Gives free-standing spots in the two lounge rooms, separate from the desk seats in STANDS.
     * LOUNGE has sixteen points and F2_LOUNGE has thirteen, so no more occupants than that can
     * hold distinct places at once. The lists are not grouped by furniture, so the order only
     * matters for code that takes them by index. BEDS lists three more points in LOUNGE and two in
     * F2_LOUNGE. None of those bed coordinates appear here, so a lounge spot and a bed never share
     * a position. Both lounge rooms also have gates, 738,505 and 540,868, which are not spots
     * either.
     */
    val LOUNGES: Map<Office.Room, List<OfficeIso.Pt>> = mapOf(
        Office.Room.LOUNGE to pts(intArrayOf(
            1075,455, 1118,456, 1161,456, 1200,452,
            900,455, 1010,462, 1100,490, 1200,500,
            1290,470, 1420,505, 1215,605, 1360,615,
            1070,600, 1000,610, 930,610, 1150,520)),
        Office.Room.F2_LOUNGE to pts(intArrayOf(
            761,888, 862,888, 812,914, 760,933,
            845,930, 730,905, 865,850, 905,915,
            910,870,
            560,932, 620,932, 680,932,
            720,850)),
    )

    // 寝床の座標
    val BEDS: Map<Office.Room, List<OfficeIso.Pt>> = mapOf(
        Office.Room.LOUNGE to pts(intArrayOf(910,500, 1272,525, 1340,570)),
        Office.Room.F2_LOUNGE to pts(intArrayOf(598,880, 678,880)),
    )

    // 部屋の出入口: 部屋側の点 to 通路側の点
    val GATES: Map<Office.Room, Pair<OfficeIso.Pt, OfficeIso.Pt>> = mapOf(
        Office.Room.BOSS      to (OfficeIso.Pt(590f, 205f) to OfficeIso.Pt(705f, 230f)),
        Office.Room.F1_DEV    to (OfficeIso.Pt(880f, 172f) to OfficeIso.Pt(780f, 230f)),
        Office.Room.F1_SALES  to (OfficeIso.Pt(472f, 420f) to OfficeIso.Pt(575f, 450f)),
        Office.Room.F1_FIX    to (OfficeIso.Pt(478f, 628f) to OfficeIso.Pt(575f, 640f)),
        Office.Room.ONE_PIECE to (OfficeIso.Pt(465f, 835f) to OfficeIso.Pt(575f, 870f)),
        Office.Room.F1_DESIGN to (OfficeIso.Pt(775f, 865f) to OfficeIso.Pt(668f, 870f)),
        Office.Room.LOUNGE    to (OfficeIso.Pt(738f, 505f) to OfficeIso.Pt(660f, 555f)),
        Office.Room.F2_BOSS   to (OfficeIso.Pt(478f, 258f) to OfficeIso.Pt(478f, 289f)),
        Office.Room.F2_DEV    to (OfficeIso.Pt(638f, 262f) to OfficeIso.Pt(638f, 289f)),
        Office.Room.F2_PLAN   to (OfficeIso.Pt(1056f, 262f) to OfficeIso.Pt(1056f, 289f)),
        Office.Room.RESEARCH  to (OfficeIso.Pt(405f, 482f) to OfficeIso.Pt(405f, 523f)),
        Office.Room.SERVER    to (OfficeIso.Pt(636f, 485f) to OfficeIso.Pt(636f, 523f)),
        Office.Room.F2_CS     to (OfficeIso.Pt(1095f, 482f) to OfficeIso.Pt(1095f, 523f)),
        Office.Room.F2_SALES  to (OfficeIso.Pt(212f, 698f) to OfficeIso.Pt(212f, 736f)),
        Office.Room.CONTENT   to (OfficeIso.Pt(617f, 698f) to OfficeIso.Pt(617f, 736f)),
        Office.Room.FINANCE   to (OfficeIso.Pt(950f, 698f) to OfficeIso.Pt(950f, 736f)),
        Office.Room.TRADING   to (OfficeIso.Pt(1240f, 698f) to OfficeIso.Pt(1240f, 736f)),
        Office.Room.FOOD      to (OfficeIso.Pt(414f, 885f) to OfficeIso.Pt(478f, 885f)),
        Office.Room.F2_LOUNGE to (OfficeIso.Pt(540f, 868f) to OfficeIso.Pt(478f, 868f)),
    )

    // 通路の線グラフ: 階ごとに折れ線の一覧を持つ
    val LANES: List<List<List<OfficeIso.Pt>>> = listOf(
        // 1F
        listOf(
            pts(intArrayOf(620,370, 620,450, 620,555, 620,640, 620,668, 620,870, 620,935)),
            pts(intArrayOf(745,80, 745,200, 745,230, 745,290, 650,340, 620,370)),
            pts(intArrayOf(705,230, 745,230, 780,230)),
            pts(intArrayOf(575,450, 620,450)),
            pts(intArrayOf(575,640, 620,640)),
            pts(intArrayOf(660,555, 620,555)),
            pts(intArrayOf(575,870, 620,870, 668,870)),
            // リフトへ続く通路
            pts(intArrayOf(620,668, 1220,668, 1220,918, 1268,916))),
        // 2F
        listOf(
            pts(intArrayOf(110,289, 478,289, 527,289, 562,289, 638,289, 985,289, 1002,289, 1056,289, 1420,289)),
            pts(intArrayOf(75,523, 405,523, 417,523, 527,523, 636,523, 785,523, 1002,523, 1095,523, 1120,523, 1440,523)),
            pts(intArrayOf(90,736, 212,736, 417,736, 478,736, 617,736, 785,736, 950,736, 1120,736, 1240,736, 1440,736)),
            pts(intArrayOf(562,130, 562,289)),
            pts(intArrayOf(985,130, 985,289)),
            pts(intArrayOf(527,289, 527,523)),
            pts(intArrayOf(1002,289, 1002,523)),
            pts(intArrayOf(417,523, 417,736)),
            pts(intArrayOf(785,523, 785,736)),
            pts(intArrayOf(1120,523, 1120,736, 1120,945, 1250,945)),
            pts(intArrayOf(478,736, 478,868, 478,885, 478,905))),
    )
    // 各階の通路終端にあるリフト位置(1F, 2F)
    val LIFTS: List<OfficeIso.Pt> = listOf(OfficeIso.Pt(1268f, 916f), OfficeIso.Pt(1250f, 945f))
}
