package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.Composable

/**
 * How agents look on screen:
 * • [face]  — draws an agent's face.
 * • [art]   — the office art.
 * • [pickPhoto] — the photo picker.
 */
class AgentLooks(
  val pickPhoto: @Composable (onAttached: (PickedPhoto) -> Unit) -> () -> Unit,
  val face: @Composable (entity: String?, dir: String, sizeDp: Int) -> Unit,
  val art: @Composable () -> OfficeArt,
)
