package com.syvilix.buzzassistant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Global English↔Chinese switch. UI strings route through `zhEn(zh, en)`, so
 *  flipping this flag flips what the user sees. The flag is Compose state, so
 *  a flip is a single state write and every surface reading it recomposes. */
object Lang {
    /**
     * Defaults to Chinese until a saved or system choice is applied through englishFor.
     */
    var en by mutableStateOf(false)
    const val KEY = "lang"

    /** Saved "en"/"zh" wins; otherwise English unless the system language is Chinese. */
    fun englishFor(saved: String?, systemLanguage: String = Locale.getDefault().language): Boolean = when (saved) {
        "en" -> true; "zh" -> false; else -> systemLanguage != "zh"
    }

    /**
     * Inverse of englishFor for the saved value: the result always maps back to the same flag.
     */
    fun code(english: Boolean): String = if (english) "en" else "zh"
}

/** Pick by `Lang.en`. */
fun zhEn(zh: String, en: String): String = if (Lang.en) en else zh
