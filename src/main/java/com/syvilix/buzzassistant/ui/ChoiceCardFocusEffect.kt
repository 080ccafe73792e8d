/*
 * Suspending invoke first requests focus through the given requester, then clears the shared
 * opened index to null.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** 请求焦点，并清空当前展开的项。 */
internal class ChoiceCardFocusEffect(
    private val focus: FocusRequester,
    private val opened: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        focus.requestFocus()
        opened.value = null
    }
}
