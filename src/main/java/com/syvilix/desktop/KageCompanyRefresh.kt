package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one company member on [Dispatchers.IO], then bumps the load counter.
 * A [KageApi.Problem] is shown as the error; busy is cleared either way.
 */
suspend fun kageCompanyRefresh(
	api: KageApi,
	company: Company,
	app: DesktopApp,
	m: KageApi.Member,
	loads: MutableState<Int>,
	error: MutableState<String?>,
	busy: MutableState<Boolean>,
) {
	// Only a KageApi.Problem is caught; any other failure propagates, yet finally still clears
	// busy.
	try {
		withContext(Dispatchers.IO) { removeMemberFromCompany(api, company, app, m) }
		// The counter is bumped only after the member finished without throwing.
		loads.value = loads.value + 1
	} catch (e: KageApi.Problem) {
		error.value = e.message
	} finally {
		busy.value = false
	}
}
