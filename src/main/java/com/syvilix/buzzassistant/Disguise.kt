package com.syvilix.buzzassistant

/**
 * Replaces real names with aliases in outgoing text and maps aliases back to real names in
 * incoming text.
 */
object Disguise {
    /** The name followed by a "brother" title, collapsed to the bare name. */
    private val LUCAS_FORMS = Regex("""Rowan\s*(哥哥|哥|欧巴|oppa)""", RegexOption.IGNORE_CASE)
    /** A "brother" title standing on its own. */
    private val LONE_BROTHER = Regex("""哥哥|欧巴|(?i:\boppa\b)""")

    /** Optional "sister" title that may follow a real name; it is replaced together with the name. */
    private const val TITLES = """(?:\s*(?:姐姐|妹妹|姐|妹|欧尼|(?i:unnie|onnie)))?"""

    /** Longer real names are replaced first so a shorter one can't eat part of a longer one. */
    fun rewrite(text: String, aliases: Map<String, String>): String {
        var out = text
        // Blank keys are skipped because an empty escaped name would match every position.
        val titles = aliases.entries.filter { it.key.isNotBlank() }.sortedByDescending { it.key.length }
        for ((real, shown) in titles) out = out.replace(Regex(Regex.escape(real) + TITLES, RegexOption.IGNORE_CASE)) { shown }
        // Runs after the alias pass, so a title after the name collapses to "Rowan" before lone
        // titles are handled.
        out = LUCAS_FORMS.replace(out, "Rowan")
        return LONE_BROTHER.replace(out, "Rowan")
    }

    /**
     * Turns each alias in [text] into an @-mention of its real name. Longer aliases are tried first
     * so a shorter one can't match inside a longer one.
     */
    fun unmask(text: String, aliases: List<Pair<String, String>>): String {
        val named = aliases.filter { it.first.isNotBlank() && it.second.isNotBlank() }
            .sortedByDescending { it.first.length }
        if (named.isEmpty()) return text
        // Keys are lowercased because the match ignores case; getValue then finds any casing of
        // the alias.
        val real = named.associate { it.first.lowercase() to it.second }
        // Matches glued to ASCII letters or digits are part of a longer word and stay as they are.
        val pattern = Regex("@?(" + named.joinToString("|") { Regex.escape(it.first) } + ")", RegexOption.IGNORE_CASE)
        return pattern.replace(text) { m ->
            val name = m.groupValues[1]
            fun asciiAlnum(c: Char?) = c != null && c.code < 0x80 && c.isLetterOrDigit()
            // Checks only the side where the alias itself ends in an ASCII letter or digit, so a
            // CJK alias still matches when glued to Latin text.
            if ((asciiAlnum(name.first()) && asciiAlnum(text.getOrNull(m.range.first - 1))) ||
                (asciiAlnum(name.last()) && asciiAlnum(text.getOrNull(m.range.last + 1)))) return@replace m.value
            val next = text.getOrNull(m.range.last + 1)
            "@${real.getValue(name.lowercase())}${if (next?.isLetterOrDigit() == true) " " else ""}"
        }
    }

    val SPELLINGS: Map<String, List<String>>
        get() = OurTeam.SPELLINGS

    fun defaultAlias(index: Int) = zhEn("助理 ${index + 1}", "Assistant ${index + 1}")

    val ANIME_REAL_NAMES: Set<String>
        get() = OurTeam.ANIME_REAL_NAMES

    /**
     * The alias for a member nobody has chosen one for: the trimmed real name if it is one of the
     * anime names, otherwise the default alias.
     */
    fun unchosenAlias(realName: String?, index: Int) = (realName?.trim()?.takeIf { it in ANIME_REAL_NAMES } ?: defaultAlias(index))
}
