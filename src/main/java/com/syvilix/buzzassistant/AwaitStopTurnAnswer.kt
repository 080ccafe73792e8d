package com.syvilix.buzzassistant

import kotlinx.coroutines.flow.first

// Waits for the first control-results map that contains the id and returns its entry.
suspend fun awaitStopTurnAnswer(client: RelayClient, id: String): String? = client.controlResults.first { id in it }[id]
