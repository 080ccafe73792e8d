/*
 * Private immutable record holding an id, a title and a how text.
 */
package com.syvilix.desktop

private data class Check(val id: String, val title: String, val how: String)
