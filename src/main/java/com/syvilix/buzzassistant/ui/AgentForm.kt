package com.syvilix.buzzassistant.ui

/** The fields of an agent as entered in a form: name, description, model, effort, photo and look. */
data class AgentForm(val name: String, val about: String, val model: String?, val effort: String?, val photo: PickedPhoto? = null, val look: String? = null)
