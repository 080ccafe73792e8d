package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi

// Fetches the admins of the given channels from the company relay.
internal suspend fun loadChannelAdmins(
    api: KageApi,
    company: Company,
    app: DesktopApp,
    ids: Set<String>,
): Map<String, Set<String>> = api.channelAdmins(company.relayHttp, app.keys, ids)
