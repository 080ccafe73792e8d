package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.MutableState

// Runs the stop request, stores its answer and closes the confirmation state.
internal suspend fun awaitStopAnswer(
    onStop: suspend () -> String?,
    answer: MutableState<String?>,
    asking: MutableState<Boolean>,
    sure: MutableState<Boolean>,
) {
    // The answer is stored before the flags close, so the dialog never closes without it.
    val result = onStop()
    answer.value = result
    asking.value = false
    sure.value = false
}
