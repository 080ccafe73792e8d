package com.syvilix.buzzassistant

import java.time.LocalDate

/** 花费汇总：今日/近一周/近一月合计、按日明细、各智能体花费。 */
data class CostSummary(
    val today: Double, val week: Double, val month: Double,
    val daily: List<Pair<LocalDate, Double>>,   // 按日花费
    val perAgent: List<AgentCost>,              // 各智能体花费
    val unpriced: Int                           // 无单价的调用数
)
