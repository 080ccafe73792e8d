/*
 * A content-type function that returns null for any item it receives.
 */
package com.syvilix.desktop

private val NullContentType: (Any?) -> Any? = { null }
