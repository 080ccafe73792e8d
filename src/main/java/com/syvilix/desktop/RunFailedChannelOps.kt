/*
 * Passes the channel operations for one member's pubkey to the company relay and returns the map
 * it gets back.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi

internal suspend fun runFailedChannelOps(
    api: KageApi,
    company: Company,
    app: DesktopApp,
    m: KageApi.Member,
    ops: List<Pair<String, Boolean>>,
): Map<String, String> = api.applyChannelOps(company.relayHttp, app.keys, m.pubkey, ops)
