package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.TaskBoard

/**
 * Callbacks the Task Board uses for its rows: [open] and [cancel] arrive as closures.
 */
class BoardActions(
  val open: (TaskBoard.Row) -> Boolean,
  val cancel: (TaskBoard.Row) -> Unit,
  val missHere: Boolean = false,
)
