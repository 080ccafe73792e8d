/*
 * Removes one member from a company through the API, identified by the company's relay address,
 * the app's keys and the member's public key.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi

/**
 * Remove a member from the company.
 */
fun removeMemberFromCompany(
    api: KageApi,
    company: Company,
    app: DesktopApp,
    member: KageApi.Member,
) {
    // Nothing here catches exceptions or switches dispatcher, so the caller has to handle both.
    api.removeMember(company.relayHttp, app.keys, member.pubkey)
}
