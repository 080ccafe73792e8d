// Stand-in for the translation service desktop/Translator.kt posts to (Google's translate_a/single,
// pointed here with -Dkage.translate=http://127.0.0.1:PORT). It is NO translator: it hands each line
// of the text back marked with the target language, in the reply shape Translator reads
// ([[["out","in"],…]]), so the program's translate path can be run without the internet.
package stubs

import org.json.JSONArray

fun standInTranslation(text: String, tl: String): String {
    val lines = text.split('\n')
    val parts = lines.mapIndexed { i, line ->
        val end = if (i < lines.lastIndex) "\n" else ""
        JSONArray().put("[$tl] $line$end").put(line + end)
    }
    // Google's reply also names the detected source language.
    return JSONArray().put(JSONArray(parts)).toString()
}
