package com.syvilix.buzzassistant.ui

/** A Markdown block: prose, a table, or a code block. */
sealed class MdBlock {
    data class Prose(val text: String) : MdBlock()
    /**
     * Each row is a plain cell list. Its length is not checked against the header.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock()
    data class Code(val text: String) : MdBlock()
}
