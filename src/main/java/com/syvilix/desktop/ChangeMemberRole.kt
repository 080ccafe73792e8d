package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageHostApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Change a member's role through the host, then bump the reload counter. A [KageApi.Problem] is
 * shown as an error; the busy flag is always cleared.
 */
suspend fun changeMemberRole(
    api: KageApi,
    company: Company,
    app: DesktopApp,
    member: KageApi.Member,
    newRole: String,
    loadsState: MutableState<Int>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            // The host call runs on the IO dispatcher; a KageApi.Problem thrown here skips the
            // reload bump.
            KageHostApi(api).changeRole(company.relayHttp, app.keys, member.pubkey, newRole)
        }
        // Incrementing the counter only after success triggers a reload; a failed change leaves it
        // unchanged.
        loadsState.value = loadsState.value + 1
    } catch (e: KageApi.Problem) { errorState.value = e.message }
    finally { busyState.value = false }
}
