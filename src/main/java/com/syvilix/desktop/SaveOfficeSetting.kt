package com.syvilix.desktop

import androidx.compose.runtime.MutableState

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persists the office on/off choice off the UI thread, then records it and relaunches the app so
 * the new setting takes effect.
 */
private suspend fun saveOfficeSetting(
    on: Boolean,
    app: DesktopApp,
    company: Company,
    officeSaved: MutableState<Boolean?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { writeOfficeSetting(app, company, on) }
        officeSaved.setOfficeSaved(on)
        SingleInstance.relaunch()
    } catch (e: KageApi.Problem) {
        // Only KageApi.Problem is caught here, so any other exception propagates, but busy is
        // still cleared.
        error.setError(e.message)
    } finally {
        busy.setBusy(false)
    }
}
