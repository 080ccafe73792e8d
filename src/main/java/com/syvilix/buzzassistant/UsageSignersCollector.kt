/*
 * Ignores what each emitted map holds and passes a fresh relay.usageSigners() result to the
 * wrapped collector.
 */
package com.syvilix.buzzassistant

import kotlinx.coroutines.flow.FlowCollector

internal class UsageSignersCollector(private val collector: FlowCollector<Set<String>>, private val relay: RelayClient) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) {
        collector.emit(relay.usageSigners())
    }
}
