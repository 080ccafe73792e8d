package com.syvilix.buzzassistant

/** The selectable maps (iso office). */
val OFFICE_PACKS: Map<String, Office.Side> = emptyMap()
