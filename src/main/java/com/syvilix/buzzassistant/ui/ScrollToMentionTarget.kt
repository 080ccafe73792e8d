package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Only the pair's first value is used; the string is ignored, and the call suspends until the
 * animation ends or is cancelled.
 */
internal suspend fun scrollToMentionTarget(
    listState: LazyListState,
    target: Pair<Int, String>,
) {
    // Smoothly scrolls to the item index held in the pair's first value.
    listState.animateScrollToItem(target.first)
}
