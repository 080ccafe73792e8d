package com.syvilix.buzzassistant

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * Parses one turn's runtime `metrics` JSON into a [TurnMetric]. Agent-agnostic: any field that was
 * not supplied stays null. Only a structurally invalid JSON returns null — never a "turn with
 * missing fields".
 *
 * `input` keeps the raw `inputTokens` as already-fresh when the reported `totalTokens`
 * equals input + cache reads + cache writes + output; otherwise cache reads and writes are taken
 * as included in `inputTokens` and subtracted from it.
 */
fun parseTurnMetric(id: String, agent: String, createdAt: Long, plain: String): TurnMetric? {
    val m = try { JSONObject(plain) } catch (_: Exception) { return null }
    // A missing or unparsable timestamp falls back to the row's createdAt, so every turn still
    // lands on some day.
    val endSec = try { Instant.parse(m.getString("timestamp")).epochSecond } catch (_: Exception) { createdAt }
    val turn = m.optJSONObject("turn")
    // totalTokens wins; otherwise input plus output, each only if present, and null when neither
    // was reported.
    val tokens = (turn.turnNumber("totalTokens"))?.toLong()
        ?: listOfNotNull(turn.turnNumber("inputTokens"), turn.turnNumber("outputTokens"))
            .takeIf { it.isNotEmpty() }?.sum()?.toLong()
    val cum = m.optJSONObject("cumulative")
    return TurnMetric(
        id = id,
        agent = agent,
        endSec = endSec,
        channelId = m.optString("channelId").takeIf { it.isNotBlank() },
        costUsd = turn.turnNumber("costUsd"),
        tokens = tokens,
        model = m.optString("model").takeIf { it.isNotBlank() },
        input = newInput(
            input = turn.turnNumber("inputTokens")?.toLong(),
            cacheRead = turn.turnNumber("cacheReadTokens")?.toLong(),
            cacheWrite = turn.turnNumber("cacheWriteTokens")?.toLong(),
            total = turn.turnNumber("totalTokens")?.toLong(),
            output = turn.turnNumber("outputTokens")?.toLong(),
        ),
        cacheRead = turn.turnNumber("cacheReadTokens")?.toLong(),
        cacheWrite = turn.turnNumber("cacheWriteTokens")?.toLong(),
        output = turn.turnNumber("outputTokens")?.toLong(),
        sessionTotal = if (cum != null && cum.has("totalTokens") && !cum.isNull("totalTokens")) cum.optLong("totalTokens") else null,
        sessionId = m.optString("sessionId").takeIf { it.isNotBlank() },
        stopReason = m.optString("stopReason").takeIf { it.isNotBlank() },
    )
}

/** Heuristic new-input split (see [parseTurnMetric]). Null when `inputTokens` was not reported. */
fun newInput(input: Long?, cacheRead: Long?, cacheWrite: Long?, total: Long?, output: Long?): Long? {
    val inp = input ?: return null
    val readPlusWrite = (cacheRead ?: 0L).plus(cacheWrite ?: 0L)
    // With no cache counts there is nothing to subtract, and when input is below the cache sum it
    // cannot contain it, so the raw value stands in both cases.
    if (readPlusWrite == 0L || inp < readPlusWrite) return inp
    // Example: input 1000, reads 800, writes 100, output 50, total 1950 means input was already
    // fresh and stays 1000; a total of 1050 instead gives 1000 - 900 = 100.
    val alreadyFresh = total != null && total == inp + readPlusWrite + (output ?: 0L)
    return if (alreadyFresh) inp else inp - readPlusWrite
}

/** The JSON field as a Double, or null when the object is absent / the key missing / the value null or not a number. */
private fun JSONObject?.turnNumber(k: String): Double? =
    if (this == null || !this.has(k) || this.isNull(k)) null else this.optDouble(k).takeIf { !it.isNaN() }

/** Aggregate [metrics] (collapsed by id, so the same turn never counts twice) into the card stats,
 *  bucketing by each turn's local **end** date. [today] is injectable. */
fun summarizeCost(metrics: Collection<TurnMetric>, zone: ZoneId = ZoneId.systemDefault(), today: LocalDate = LocalDate.now(zone)): CostSummary {
    // On duplicate ids the later element in iteration order wins, so a re-delivered turn replaces
    // the earlier copy rather than adding to it.
    val all = metrics.associateBy { it.id }.values
    fun dayOf(m: TurnMetric) = Instant.ofEpochSecond(m.endSec).atZone(zone).toLocalDate()
    // The 30-day window is inclusive of today, so today minus 29 days is its first day; the 7-day
    // window is taken from it with today minus 6.
    val monthWindow = all.filter { !dayOf(it).isBefore(today.minusDays(29)) }
    val weekWindow = monthWindow.filter { !dayOf(it).isBefore(today.minusDays(6)) }
    // Counts down from 6 so the list runs oldest to newest and its last entry is today, which
    // todayCost reads.
    val days = (6 downTo 0).map { back ->
        val d = today.minusDays(back.toLong())
        d to weekWindow.filter { dayOf(it) == d }.sumOf { it.costUsd ?: 0.0 }
    }
    return CostSummary(
        today = days.last().second,
        week = weekWindow.sumOf { it.costUsd ?: 0.0 },
        month = monthWindow.sumOf { it.costUsd ?: 0.0 },
        daily = days,
        perAgent = weekWindow.groupBy { it.agent }
            .map { (a, ms) -> AgentCost(a, ms.sumOf { it.costUsd ?: 0.0 }, ms.sumOf { it.tokens ?: 0L }, ms.size, ms.count { it.costUsd == null }) }
            .sortedByDescending { it.costUsd },
        unpriced = monthWindow.count { it.costUsd == null },
    )
}

/** Per-agent share of the turns ending at or after [sinceSec]: tokens-weighted when token counts exist
 *  for the window, else turn-count-weighted. Empty when there is no data. Turns are collapsed by id. */
fun agentShares(metrics: Collection<TurnMetric>, sinceSec: Long): List<AgentShare> {
    val window = metrics.associateBy { it.id }.values.filter { it.endSec >= sinceSec }
    // One turn with positive tokens switches the whole window to token weighting; turns without
    // tokens then weigh zero instead of one.
    val byTokens = window.any { (it.tokens ?: 0L) > 0 }
    val totalWeight = if (byTokens) window.sumOf { it.tokens ?: 0L }.toDouble() else window.size.toDouble()
    // Guards the division below against an empty window.
    if (totalWeight <= 0.0) return emptyList()
    return window.groupBy { it.agent }
        .map { (a, ms) ->
            val w = if (byTokens) ms.sumOf { it.tokens ?: 0L }.toDouble() else ms.size.toDouble()
            AgentShare(a, ms.size, ms.sumOf { it.tokens ?: 0L }, ms.sumOf { it.costUsd ?: 0.0 }, w / totalWeight)
        }
        .sortedByDescending { it.share }
}
