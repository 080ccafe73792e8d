package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.syvilix.buzzassistant.ui.OfficeArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The office art loads off the UI thread; null until it is ready. */
@Composable
internal fun rememberOfficeArt(): OfficeArt? =
	produceState<OfficeArt?>(null) { value = withContext(Dispatchers.IO) { officeArt() } }.value
