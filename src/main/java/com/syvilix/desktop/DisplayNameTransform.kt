/*
 * Adapts a DesktopApp into a String-to-CharSequence function by delegating to displayName.
 */
package com.syvilix.desktop

private class DisplayNameTransform(
    private val app: DesktopApp,
) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = app.displayName(it)
}
