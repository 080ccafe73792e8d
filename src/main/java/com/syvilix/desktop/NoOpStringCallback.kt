/*
 * A String callback that ignores its argument and does nothing.
 */
package com.syvilix.desktop

private val NoOpStringCallback: (String) -> Unit = {}
