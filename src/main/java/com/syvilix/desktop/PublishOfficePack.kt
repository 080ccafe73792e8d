/*
 * Publishes an office building pack from the first given file off the UI thread, shows its short
 * hash and size in packSent, then refreshes once. Failures are logged and their message goes into
 * error, and busy always ends false.
 */
package com.syvilix.desktop

import androidx.compose.runtime.MutableState

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.OfficeBuildingPack
import com.syvilix.buzzassistant.zhEn

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishOfficePack(
    app: DesktopApp,
    company: Company,
    files: List<File>,
    packSent: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val offer = withContext(Dispatchers.IO) {
            // An empty files list throws here, and that exception is caught below like any publish
            // failure.
            OfficeBuildingPack.publish(app.http, app.keys, company, files[0])
        }
        // Size in KB uses integer division, so 5000 bytes shows as 4 KB.
        packSent.value =
            zhEn(
                "已发布 ${offer.sha256.take(8)}（${offer.size / 1024} KB）",
                "Published ${offer.sha256.take(8)} (${offer.size / 1024} KB)",
            )
        // 发布后立即刷新一次
        withContext(Dispatchers.IO) { OfficeBuildingPack.refresh(app.http, app.keys) }
    } catch (e: Exception) {
        ErrorLog.write("office building pack publish", e)
        error.value = e.message
    } finally {
        busy.value = false
    }
}
