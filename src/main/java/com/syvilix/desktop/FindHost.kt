package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.HostLookup
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageHostApi

// Looks up the host among the given company members.
internal suspend fun findHost(
    api: KageApi,
    company: Company,
    app: DesktopApp,
    members: List<KageApi.Member>,
): HostLookup = KageHostApi(api).find(company.relayHttp, app.keys, members)
