/*
 * Saves the office on/off choice on an IO thread, then records it in officeSaved and calls
 * SingleInstance.relaunch only if saving succeeded.
 */
package com.syvilix.desktop

import androidx.compose.runtime.MutableState

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveOfficeSetting(
    on: Boolean,
    app: DesktopApp,
    company: Company,
    officeSaved: MutableState<Boolean?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { setOffice(app, company, on) }
        officeSaved.value = on
        SingleInstance.relaunch()
    } catch (e: KageApi.Problem) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
