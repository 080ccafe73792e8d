package com.syvilix.desktop

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, if [dmId] is still the chat being viewed, hand the view back to [under]. */
class ViewingChatRestore(
    private val app: DesktopApp,
    private val dmId: String,
    private val under: String,
) : DisposableEffectResult {
    override fun dispose() {
        // If another chat has taken over the view since, it is left alone.
        if (app.viewingChat == dmId) {
            app.viewingChat = under
        }
    }
}
