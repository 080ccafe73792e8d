package com.syvilix.buzzassistant.ui

// Name lookup that never yields a name.
private object TeamGraphViewIgnoreName : (String) -> Nothing? {
    /**
     * Return type Nothing? means the only possible result is null, whatever name is passed.
     */
    override fun invoke(it: String): Nothing? = null
}
