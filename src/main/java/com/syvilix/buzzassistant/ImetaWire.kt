package com.syvilix.buzzassistant

import org.json.JSONException
import org.json.JSONObject

object ImetaWire {
    // Our own imeta fields, carried together as a JSON object in the tag's alt entry.
    val OURS = listOf("seg", "part", "whole", "wholesize", "name")

    // Moves our fields into a single JSON alt entry, merging into an alt we already packed.
    fun pack(tag: List<String>): List<String> {
        // Only imeta tags are rewritten; any other tag comes back unchanged.
        if (tag.firstOrNull() != "imeta") return tag
        val ours = tag.drop(1).filter { it.substringBefore(' ') in OURS }
        if (ours.isEmpty()) return tag
        // Reuse an alt we packed earlier so repeated packing merges instead of adding a second
        // alt.
        val packed = tag.drop(1).firstOrNull { it.startsWith("alt ") && it.removePrefix("alt ").ourAlt() != null }
        val a = packed?.removePrefix("alt ")?.ourAlt() ?: JSONObject()
        // A field with no space gets an empty string as its value; a repeated key keeps the last
        // value.
        ours.forEach { a.put(it.substringBefore(' '), it.substringAfter(' ', "")) }
        val rest = tag.filter { it !in ours && it != packed }
        // A foreign alt would be overwritten, so refuse instead.
        check(rest.none { it.startsWith("alt ") }) { "imeta already has an alt of its own" }
        return rest + "alt $a"
    }

    /**
     * Plain entries win over values unpacked from our alt, since the map on the right of the plus
     * overrides.
     */
    fun fields(tag: List<String>) = tag.drop(1).associate { it.substringBefore(' ') to it.substringAfter(' ', "") }.let { m ->
        val a = m["alt"]?.ourAlt() ?: return@let m
        (OURS.filter { a.has(it) && it !in m }.associateWith { a.optString(it) }) + m
    }

    // An alt value is ours only if it parses as a JSON object holding at least one of OURS.
    private fun String.ourAlt(): JSONObject? = if (!trimStart().startsWith("{")) null else try {
        JSONObject(this).takeIf { o -> OURS.any { o.has(it) } }
    } catch (e: JSONException) { null }
}
