package com.syvilix.buzzassistant

/**
 * The team's question graph, derived entirely from the ask tickets the app
 * already holds. No extra state, nothing persisted.
 *
 * An edge is an asker→agent pairing: every ask job from one sender to one agent
 * is grouped onto the same edge.
 */
object TeamGraph {

    data class Edge(
        val from: String,
        val to: String,
        val total: Int,
        val active: Int,
        val jobs: List<Job>,
    )

    data class Graph(
        val nodes: List<String>,
        val edges: List<Edge>,
        val working: Set<String>,
    )

    /** A job keeps its node in the map if anything is still moving on it. */
    fun open(j: Job): Boolean =
        j.state == JobState.WORKING || j.state == JobState.QUEUED ||
            j.state == JobState.STUCK || (j.state == JobState.NONE && !j.stale)

    /**
     * @param chat null = every conversation; otherwise one channel.
     * @param windowSecs how far back a settled ask still draws its node.
     */
    fun build(jobs: List<Job>, chat: String?, nowSec: Long, windowSecs: Long = 86_400): Graph {
        val visible = jobs.filter { j ->
            if (!j.ask || j.from == j.agent) return@filter false
            // An ask with no "h" tag counts as belonging to Config.CHANNEL.
            if (chat != null && (j.ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL) != chat) return@filter false
            // Open jobs stay visible however old they are. The window applies only to settled
            // asks.
            nowSec - j.ev.createdAt <= windowSecs || open(j)
        }

        /**
         * Each edge lists its open jobs first, newest first within each group. The busiest edges
         * come first.
         */
        val edges = visible.groupBy { it.from to it.agent }.map { (pair, js) ->
            Edge(pair.first, pair.second, js.size, js.count { open(it) },
                js.sortedWith(compareBy<Job> { !open(it) }.thenByDescending { it.ev.createdAt }))
        }.sortedWith(compareByDescending<Edge> { it.active }.thenByDescending { it.total })

        /**
         * A node's weight is the sum of the totals of every edge it sits on, on either end. An
         * asker with 2 asks to each of two agents weighs 4.
         */
        val weight = HashMap<String, Int>()
        for (e in edges) {
            weight.merge(e.from, e.total) { a, b -> a + b }
            weight.merge(e.to, e.total) { a, b -> a + b }
        }
        /**
         * Config.LUCAS is always the first node, even when no edge touches it. The other nodes are
         * ordered by weight, heaviest first.
         */
        val nodes = listOf(Config.LUCAS) + weight.keys.filter { it != Config.LUCAS }.sortedByDescending { weight[it] }

        // Working agents come from every job, regardless of the chat and time filters.
        val working = jobs.filter { it.state == JobState.WORKING }.map { it.agent }.toSet()
        return Graph(nodes, edges, working)
    }
}
