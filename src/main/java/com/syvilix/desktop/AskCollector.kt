package com.syvilix.desktop

import com.syvilix.buzzassistant.PcMemory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/** Settles each memory ask meant for this host: this host's auto tag sets the switch, a clean
 *  ask for this host frees memory under the heavy lock, and every settled ask republishes. */
internal class AskCollector(private val watch: MemoryWatch, private val scope: CoroutineScope) :
    FlowCollector<Map<String, Pair<Long, String>>> {
    override suspend fun emit(asks: Map<String, Pair<Long, String>>) {
        for ((d, ask) in asks) {
            val (at, arg) = ask
            // Asks already settled at or after their stamp, as shouldClean decides, are skipped.
            if (!PcMemory.shouldClean(at, watch.store.askDone(d), watch.now()))
                continue
            val myAuto = d == PcMemory.autoTagOf(AgentHost.name)
            // Auto tags belonging to other hosts are ignored, so each host sets only its own
            // switch.
            if (!myAuto && (d == "acme-ai-pc-memory-auto" || d.startsWith("acme-ai-pc-memory-auto@"))) continue
            // A clean ask addressed to another host is left unsettled here.
            if (d == "acme-ai-pc-memory-clean" && !PcMemory.cleanIsFor(arg, AgentHost.name))
                continue
            // Marked done before acting, so a failing clean is not retried for the same stamp.
            watch.store.doneAsk(d, at)
            if (myAuto) watch.store.auto = arg == "on"
            else if (d == "acme-ai-pc-memory-clean") {
                // A failed clean keeps the last result.
                watch.heavy.withLock { watch.lastClean = runCatching { WinMemory.clean(watch.busy()) }.getOrNull() ?: watch.lastClean }
            }
            // Publish the new state; a failure here must not end the collection.
            scope.runCatching {
                // runCatching only wraps publish; a throw is swallowed so later asks in this map
                // are still handled.
                watch.publish()
            }
        }
    }
}
