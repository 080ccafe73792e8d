/*
 * Removes the first equal attachment from pending by assigning a new list to the flow.
 */
package com.syvilix.desktop

import kotlinx.coroutines.flow.MutableStateFlow

class RemoveAttachment(private val pending: MutableStateFlow<List<Attachment>>, private val attachment: Attachment) : () -> Unit {
    override fun invoke() {
        pending.value = pending.value - attachment
    }
}
