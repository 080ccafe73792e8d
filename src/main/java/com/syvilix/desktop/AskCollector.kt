package com.syvilix.desktop

import com.syvilix.buzzassistant.PcMemory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/** Settles each memory ask meant for this host: this host's auto tag sets the switch, a clean
 *  ask for this host frees memory and a close ask closes the leftover agent processes under the
 *  heavy lock, the auto-close ask sets that switch, and every settled ask republishes. */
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
            if (!myAuto && (d == PcMemory.AUTO_D_TAG || d.startsWith("${PcMemory.AUTO_D_TAG}@"))) continue
            // A clean or close ask addressed to another host is left unsettled here.
            if ((d == PcMemory.CLEAN_D_TAG || d == PcMemory.CLOSE_D_TAG) && !PcMemory.cleanIsFor(arg, AgentHost.name))
                continue
            // Marked done before acting, so a failing clean is not retried for the same stamp.
            watch.store.doneAsk(d, at)
            if (myAuto) watch.store.auto = arg == "on"
            else if (d == PcMemory.CLEAN_D_TAG) {
                // A failed clean keeps the last result.
                watch.heavy.withLock { watch.lastClean = runCatching { WinMemory.clean(watch.busy()) }.getOrNull() ?: watch.lastClean }
            }
            // A failed close keeps the last result too.
            else if (d == PcMemory.CLOSE_D_TAG) watch.heavy.withLock { runCatching { watch.closeLeftovers(false) } }
            // The auto-close tag names no host, so every PC takes the switch.
            else if (d == PcMemory.AUTO_CLOSE_D_TAG) watch.autoClose = arg == "on"
            // Publish the new state; a failure here must not end the collection.
            scope.runCatching {
                // runCatching only wraps publish; a throw is swallowed so later asks in this map
                // are still handled.
                watch.publish()
            }
        }
    }
}
