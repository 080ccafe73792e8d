package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi

// Fetches the company's members from its relay.
internal suspend fun loadMembers(api: KageApi, company: Company, app: DesktopApp): List<KageApi.Member> =
    api.members(company.relayHttp, app.keys)
