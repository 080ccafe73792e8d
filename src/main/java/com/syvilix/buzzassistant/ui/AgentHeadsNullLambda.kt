package com.syvilix.buzzassistant.ui

/**
 * The agent-heads lookup used when no heads are shown: every uid maps to null.
 */
internal object AgentHeadsNullLambda : (String) -> Nothing? {
    /**
     * Returning Nothing? lets this stand in for any nullable lookup type.
     */
    override fun invoke(it: String): Nothing? = null
}
