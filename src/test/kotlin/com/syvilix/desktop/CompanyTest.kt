/*
 * Walks the owner's member management end to end against a host running locally: invite a second
 * person, save their perms over the relay, promote them to admin, then remove them. Each helper
 * gets the same loads, error and busy states. Success shows as error staying null and loads
 * counting each reload.
 */
package com.syvilix.desktop

import androidx.compose.runtime.mutableStateOf
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.KageStart
import com.syvilix.buzzassistant.RelayStatus
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.ui.PermsChoice
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The company section's member jobs, through the helpers it calls, against the stand-in host. */
class CompanyTest : OneHostTest() {
    @Test
    fun ownerInvitesSetsPermsMakesAdminAndRemoves() = runBlocking {
        val app = ownerApp()
        val company = Company.current
        val api = KageApi(app.http)
        val loads = mutableStateOf(0)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)

        // The invite link copyInvite hands on, claimed by a second person.
        val link = api.inviteLink(company.relayHttp, app.keys)
        // Joining with the invite link yields a private key, and only its public key is needed to
        // find the new member.
        val amy = Keys(KageStart(KageApi(OkHttpClient()), { _, _ -> }, { emptyList() }, {}).join(link).priv).pubkeyHex
        val m = loadMembers(api, company, app).single { it.pubkey == amy }
        assertEquals("member", m.role)

        // Perms go out over the relay and are read back as the relay serves them.
        withTimeout(15_000) { app.relay.status.first { it == RelayStatus.CONNECTED } }
        val main = company.channel
        val perms = KagePerms(amy, use = emptySet(), see = emptySet(), channels = setOf(main))
        saveMemberPerms(null, app, perms, m, listOf(PermsChoice(main, "general")), main,
            app.relay.channelMembers.value, emptyMap(), error, api, company)
        assertNull(error.value)
        // The filter matches perms events by their kind and t tag, and the query is made with the
        // member's key.
        val kagePerms = JSONObject().put("kinds", JSONArray().put(KagePerms.KIND)).put("#t", JSONArray().put(KagePerms.T_TAG))
        // Only events signed by the owner key count, and the latest one must equal the perms that
        // were saved.
        assertEquals(perms, KagePerms.latest(host.query(amy, listOf(kagePerms)), setOf(app.keys.pubkeyHex))[amy])

        changeMemberRole(api, company, app, m, "admin", loads, error, busy)
        assertNull(error.value)
        // Each successful helper bumps loads by one, so the role change leaves it at 1 and the
        // next call takes it to 2.
        assertEquals(1, loads.value)
        assertEquals("admin", loadMembers(api, company, app).single { it.pubkey == amy }.role)

        // Called with the member, kageCompanyRefresh removes them: loads reaches 2 and the member
        // list no longer holds their key.
        kageCompanyRefresh(api, company, app, m, loads, error, busy)
        assertNull(error.value)
        assertEquals(2, loads.value)
        assertTrue(loadMembers(api, company, app).none { it.pubkey == amy })
        app.signOut()
    }
}
