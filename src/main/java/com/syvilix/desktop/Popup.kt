/*
 * Notification card data; id is set from nanoTime at creation, outside equality.
 */
package com.syvilix.desktop

data class Popup(
    val title: String, val text: String, val pubkey: String?, val onOpen: (() -> Unit)? = null,
) { val id: Long = System.nanoTime() }
