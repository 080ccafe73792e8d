package com.syvilix.buzzassistant

/**
 * Hands out a fixed number of beds to resting mechas as a rota.
 *
 * Eligible mechas queue in the order given. Each free bed is claimed by the first queued mecha
 * that is not cooling off, and the claim turns into sleep once the caller lets the bed clear. A
 * sleeper stays in bed for [SLEEP_MS], then wakes, rejoins the queue and has to wait [AWAKE_MS]
 * before it can claim a bed again, so the beds cycle through everyone. State is in-memory only;
 * time is passed in.
 */
class SleepRota(private val beds: Int) {
    private val asleep = LinkedHashMap<String, Pair<Int, Long>>()  // pubkey -> (bed, asleep since ms)
    private val next = HashMap<Int, String>()                      // bed -> pubkey claiming it
    private val queue = ArrayList<String>()                        // waiting at the door, in order
    private val woke = HashMap<String, Long>()                     // last woke (ms): cooldown before a re-sleep

    companion object {
        /** How long a mecha sleeps in a bed: 10 min. */
        const val SLEEP_MS = 10 * 60_000L
        /** Cooldown after waking before the same mecha can claim a bed again: 10 min. */
        const val AWAKE_MS = 10 * 60_000L
    }

    /** Record who wants a bed ([resting] is the eligible set, already in doorman order).
     *  Returns who is asleep now. */
    fun update(resting: List<String>, now: Long): Set<String> = turns(resting, now).inBed.keys

    /** The arrangement after this tick: who sleeps in which bed, who is bedside waiting for the
     *  bed to clear, and when each sleeper wakes. Sleepers keep their bed until [SLEEP_MS] is up.
     *  A claimed bed only becomes a sleeper's once [clear] returns true for it; until then the
     *  claim holds the bed. */
    fun turns(resting: List<String>, now: Long, clear: (Int) -> Boolean = { true }): Turns {

        val eligible = resting.toSet()
        // Drop everyone no longer eligible, wherever they were.
        asleep.keys.retainAll(eligible)
        // Dropping an ineligible claimant frees its bed, so the loop below can hand that bed to
        // someone else this tick.
        next.values.retainAll(eligible)
        queue.retainAll(eligible)
        woke.keys.retainAll(eligible)
        // Sleepers whose time is up wake and rejoin the queue.
        for ((pk, bedSince) in asleep.toMap()) if (now - bedSince.second >= SLEEP_MS) {
            // Stamping the wake time before re-queueing makes the cooldown block this mecha from
            // reclaiming a bed in the same tick; it rejoins behind everyone already waiting.
            asleep.remove(pk); woke[pk] = now; queue.add(pk)
        }
        // Newly eligible mechas join the end of the queue.
        for (pk in resting.filter { it !in asleep && it !in queue && it !in next.values }) queue.add(pk)
        // Beds that already have a sleeper are not handed out again.
        val taken = asleep.values.map { it.first }.toSet()
        // With zero or negative beds, nobody is ever put to bed and everyone stays queued.
        for (bed in 0 until beds) {
            if (bed in taken) continue
            // A bed already claimed keeps its claimant until it clears.
            if (bed !in next) {
                // The first queued mecha that is not cooling off claims the bed.
                val i = queue.indexOfFirst { woke[it]?.let { t -> now - t >= AWAKE_MS } ?: true }
                // If everyone queued is still cooling off, the bed stays empty this tick rather
                // than going to a mecha early.
                val pk = if (i >= 0) queue.removeAt(i) else continue
                // The cooldown has been used up, so it is forgotten and cannot block a later
                // claim.
                woke.remove(pk)
                next[bed] = pk
            }
            // Sleep time counts from the tick the bed clears, not from the claim. For example,
            // clearing at 1000 ms means a wake at 601000 ms.
            if (clear(bed)) next.remove(bed)?.let { asleep[it] = bed to now }
            // else: the claim holds the bed until a later tick lets it clear.
        }
        // Bedside is inverted to pubkey -> bed. A mecha is only ever in one of asleep, next or
        // queue, so the keys cannot collide.
        return Turns(asleep.mapValues { it.value.first },
            next.entries.associate { it.value to it.key },
            asleep.mapValues { it.value.second + SLEEP_MS })
    }

    /** One tick's sleeping arrangements (see [turns]). */
    data class Turns(
        val inBed: Map<String, Int> = emptyMap(),
        val bedside: Map<String, Int> = emptyMap(),
        val until: Map<String, Long> = emptyMap()
    )
}
