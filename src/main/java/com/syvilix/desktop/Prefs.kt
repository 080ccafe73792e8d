/*
 * Settings are loaded from disk once, at construction, into the in-memory settings object. After
 * that, every synchronized getter reads only that copy. Each put changes the copy and then
 * rewrites the whole object to disk through the temp file and replaceWith. Because of this, any
 * change made to the file outside this class after construction is not seen, and the next put
 * overwrites it.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// Persisted settings kept as one JSON object. Each write goes to a .tmp file that then
// replaces the real one; an unreadable file is logged and replaced by empty settings.
class Prefs(private val file: File) {
    private val settings: JSONObject = try {
        if (file.exists()) JSONObject(file.readText()) else JSONObject()
    } catch (e: Exception) {
        ErrorLog.write("prefs unreadable, starting fresh", e); JSONObject()
    }

    /**
     * The has check makes the default apply only when the key is missing. A stored value that is
     * not a string is returned as text, so a stored true comes back as "true".
     */
    @Synchronized fun string(key: String, def: String? = null): String? =
        if (settings.has(key)) settings.optString(key) else def
    @Synchronized fun bool(key: String, def: Boolean = false): Boolean = settings.optBoolean(key, def)
    @Synchronized fun long(key: String, def: Long = 0L): Long = settings.optLong(key, def)
    @Synchronized fun strings(key: String): Set<String> =
        settings.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) }.toSet() } ?: emptySet()
    @Synchronized fun json(key: String): JSONObject? = settings.optJSONObject(key)
    @Synchronized fun double(key: String, def: Double): Double = settings.optDouble(key, def)
    @Synchronized fun map(key: String): Map<String, String> =
        settings.optJSONObject(key)?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } } ?: emptyMap()

    @Synchronized
    fun put(key: String, value: Any?) {
        // A null value removes the key. Sets are stored as JSON arrays and maps as nested objects,
        // which are the shapes that strings() and map() read back.
        when (value) {
            null -> settings.remove(key)
            is Set<*> -> settings.put(key, JSONArray(value.toList()))
            is Map<*, *> -> settings.put(key, JSONObject(value))
            else -> settings.put(key, value)
        }
        // The temp file is created in the same directory as the target.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(settings.toString())
        replaceWith(tmp, file)
    }
}
