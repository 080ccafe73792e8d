package com.syvilix.buzzassistant

// Loads and saves the ledger of seen ids, keyed by string.
interface SeenStore {
  /**
   * Returns each key with the set of ids already seen.
   */
  fun load(): Map<String, Set<String>>
  fun save(ledger: Map<String, Set<String>>)
}
