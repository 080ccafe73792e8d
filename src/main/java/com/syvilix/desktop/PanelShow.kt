/*
 * Names the three panel display states: show, wait and close.
 */
package com.syvilix.desktop

enum class PanelShow { SHOW, WAIT, CLOSE }
