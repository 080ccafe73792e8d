/*
 * Fetches the company's channel list from its relay, using the app's keys.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.CompanyChannel
import com.syvilix.buzzassistant.KageApi

/**
 * This function does not switch dispatchers itself, so the caller chooses the context.
 */
internal suspend fun loadChannels(api: KageApi, company: Company, app: DesktopApp): List<CompanyChannel> =
    api.companyChannels(company.relayHttp, app.keys)
