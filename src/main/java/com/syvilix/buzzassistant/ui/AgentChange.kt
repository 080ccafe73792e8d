package com.syvilix.buzzassistant.ui

/**
 * What changed when you edited an agent. [none] is true when no field is set.
 */
data class AgentChange(
  val name: String?,
  val about: String?,
  val model: String?,
  val effort: String?,
) {
  /**
   * True only when all four fields are null; an empty string still counts as a change.
   */
  val none: Boolean get() = name == null && about == null && model == null && effort == null
}
