/*
 * Lists the background styles, with separate dark variants of PEARL and GLOW.
 */
package com.syvilix.buzzassistant.ui

/** Background styles. */
enum class Backdrop {
  NONE, GRID, AURORA, RADAR,
  PEARL, PEARL_DARK,
  GLOW, GLOW_DARK,
}
