package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import com.syvilix.buzzassistant.OfficeBuildingPack
import com.syvilix.buzzassistant.ui.OfficeArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The office art loads off the UI thread; null until it is ready. */
@Composable
internal fun rememberOfficeArt(): OfficeArt? =
	// Loaded again when a building pack arrives, so the pack's pictures show without a restart.
	produceState<OfficeArt?>(null, OfficeBuildingPack.state.collectAsState().value?.sha) { value = withContext(Dispatchers.IO) { officeArt() } }.value
