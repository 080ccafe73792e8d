package com.syvilix.desktop

import androidx.compose.runtime.MutableState

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the invite link, copies the invite text to the clipboard, records it as sent and opens
 *  WhatsApp with it. A [KageApi.Problem] is shown as the error; busy is cleared either way. */
internal suspend fun copyInvite(
    company: Company, api: KageApi, app: DesktopApp,
    sent: MutableState<String?>, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // The link fetch runs on the IO dispatcher; the clipboard write and state updates follow
        // after it returns.
        val link = withContext(Dispatchers.IO) { api.inviteLink(company.relayHttp, app.keys) }
        val text = KageApi.inviteText(company.name, link)
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        // Only set after the clipboard write succeeds, so a failed fetch never records an invite
        // as sent.
        sent.value = text
        openWhatsApp(text)
    } catch (e: KageApi.Problem) { error.value = e.message }
    finally { busy.value = false }
}
