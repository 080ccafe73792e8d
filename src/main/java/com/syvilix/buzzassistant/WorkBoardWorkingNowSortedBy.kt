package com.syvilix.buzzassistant

/** In order of the job state's declaration. */
internal val WB_WORKING_NOW: Comparator<Job> = compareBy { it.state.ordinal }
