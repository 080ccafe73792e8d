package com.syvilix.desktop

/**
 * Decides which agent process trees started by Buzz are kept, and which Claude sessions are
 * left over, from a snapshot of processes, their CPU times and start times.
 *
 * 1. Only trees Buzz created count: `buzz-acp.exe` wrappers whose parent is `buzz-desktop.exe`,
 *    each with all its descendants.
 * 2. A tree is working if its processes used at least [CPU_MS] of CPU in total, or if any of
 *    them started less than [NEW_MS] ago.
 * 3. When the reported busy count exceeds the number of working trees, every tree is kept.
 * 4. `buzz-desktop.exe` is added to the kept set whenever anything is kept.
 */
internal object AgentGuard {

    /** A process, reduced to what the decision needs. */
    data class Proc(val pid: Int, val parent: Int, val name: String)

    /** The pids to keep, the number of working trees, and whether every tree was kept. */
    data class Keep(val pids: Set<Int>, val working: Int, val all: Boolean)

    private fun isBuzz(name: String) = name.equals("buzz-desktop.exe", ignoreCase = true)
    private fun isAgent(name: String) = name.equals("buzz-acp.exe", ignoreCase = true)

    /** A tree with a process started less than this long ago counts as working. */
    const val NEW_MS = 120_000L
    /** A tree that used at least this much CPU in total counts as working. */
    const val CPU_MS = 30L

    /**
     * The process trees of every agent wrapper started by Buzz: each wrapper plus its
     * descendants.
     */
    fun groups(procs: List<Proc>): List<Set<Int>> {
        val kids = procs.groupBy { it.parent }
        val buzz = procs.filter { isBuzz(it.name) }.map { it.pid }.toSet()
        return procs
            .filter { isAgent(it.name) && it.parent in buzz }
            .map { a -> HashSet<Int>().also { groupsUnder(kids, a.pid, it) } }
    }

    /** The trees keyed by their wrapper's pid. */
    fun groupsByAgent(procs: List<Proc>): Map<Int, Set<Int>> {
        val byPid = procs.associateBy { it.pid }
        return groups(procs).associateBy { g ->
            g.first { byPid[it]?.let { p -> isAgent(p.name) } == true }
        }
    }

    /**
     * Claude sessions inside a Buzz tree (`claude.exe` whose parent is `node.exe`) that look
     * abandoned: not the newest session under their parent, at least [ageMs] old, with nothing
     * but `conhost.exe` under them, and no CPU used by the session or its children. A process
     * only counts as a child when it started no earlier than its parent.
     */
    fun leftovers(
        procs: List<Proc>,
        cpuMs: Map<Int, Long>,
        startedMs: Map<Int, Long>,
        nowMs: Long,
        ageMs: Long,
    ): Set<Int> {
        val byPid = procs.associateBy { it.pid }
        // Only a process started no earlier than its parent counts as a child, so a reused parent
        // pid cannot adopt older processes. A missing start time counts as 0.
        val candidates = procs.filter { byPid[it.parent]?.let { p -> (startedMs[p.pid] ?: 0) <= (startedMs[it.pid] ?: 0) } == true }
        val kids = candidates.groupBy { it.parent }
        val theirs = groups(procs).flatten().toSet()
        val sessions = procs.filter {
            it.pid in theirs && it.name.equals("claude.exe", true) &&
                byPid[it.parent]?.name.equals("node.exe", true)
        }
        // The session with the latest start per node.exe parent is always spared. A missing start
        // time counts as 0, so it loses to any known time.
        val newest = sessions.groupBy { it.parent }
            .mapValues { (_, sons) -> sons.maxBy { startedMs[it.pid] ?: 0L }.pid }
        return sessions.filter {
            val under = kids[it.pid].orEmpty()
            val cpu = (cpuMs[it.pid] ?: 0) + under.sumOf { s -> cpuMs[s.pid] ?: 0L }
            newest[it.parent] != it.pid &&
                nowMs - (startedMs[it.pid] ?: nowMs) >= ageMs &&
                under.all { s -> s.name.equals("conhost.exe", true) } && cpu == 0L
        }.map { it.pid }.toSet()
    }

    /** The processes to keep: the working trees, or all trees when [busy] exceeds their count. */
    fun keep(procs: List<Proc>, cpuMs: Map<Int, Long>, startedMs: Map<Int, Long>, nowMs: Long, busy: Int): Keep {
        val groups = groups(procs)
        val working = groups.filter { g ->
            g.sumOf { cpuMs[it] ?: 0 } >= CPU_MS || g.any { nowMs - (startedMs[it] ?: 0) < NEW_MS }
        }
        val all = busy > working.size
        val keep = (if (all) groups else working).flatten().toMutableSet()
        // Buzz itself is kept whenever anything is kept, so the wrappers keep their parent. When
        // every tree is kept, it is added even if there are no trees.
        if (keep.isNotEmpty() || all) procs.filter { isBuzz(it.name) }.forEach { keep.add(it.pid) }
        // When all trees are kept, the reported count is the larger of busy and working, e.g. busy
        // 3 with 1 working tree reports 3.
        return Keep(keep, if (all) maxOf(busy, working.size) else working.size, all)
    }

    private fun groupsUnder(kids: Map<Int, List<Proc>>, pid: Int, seen: MutableSet<Int>) {
        // A pid already in the set ends the walk, so each pid is visited once and a parent-pid
        // loop cannot recurse forever.
        if (!seen.add(pid)) return // guard against a ppid cycle if pids were reused mid-snapshot
        // Skipping a process listed as its own parent keeps the walk from calling itself on the
        // same pid.
        kids[pid].orEmpty().forEach { if (it.pid != pid) groupsUnder(kids, it.pid, seen) }
    }
}
