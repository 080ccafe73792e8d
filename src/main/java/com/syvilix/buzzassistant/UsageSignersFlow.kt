/*
 * Flow of signer sets: each emission from source triggers a fresh relay.usageSigners() read, which
 * is passed downstream through UsageSignersCollector.
 */
package com.syvilix.buzzassistant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UsageSignersFlow(private val source: Flow<Map<*, *>>, private val relay: RelayClient) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(UsageSignersCollector(collector, relay))
    }
}
