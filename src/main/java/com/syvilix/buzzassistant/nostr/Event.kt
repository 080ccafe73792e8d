package com.syvilix.buzzassistant.nostr

import fr.acinq.secp256k1.Secp256k1
import org.json.JSONObject

/** A NIP-01 event. A data class because callers `copy` edits and compare events by value. */
data class Event(
  val id: String,
  val pubkey: String,
  val createdAt: Long,
  val kind: Int,
  val tags: List<List<String>>,
  val content: String,
  val sig: String,
) {
  /** The whole first tag named [name], the name included, so callers read its value at [1]. */
  fun tag(name: String): List<String>? = tags.firstOrNull { it.firstOrNull() == name }

  /** The value ([1]) of every tag named [name], in tag order. */
  fun tagValues(name: String): List<String> = tags.filter { it.size >= 2 && it[0] == name }.map { it[1] }

  /** Compact JSON object text; callers splice it raw into relay frames and HTTP auth headers. */
  fun toJson(): String =
    """{"id":${q(id)},"pubkey":${q(pubkey)},"created_at":$createdAt,"kind":$kind,"tags":${tagsJson(tags)},""" +
      """"content":${q(content)},"sig":${q(sig)}}"""

  companion object {
    /**
     * createdAt defaults to now in seconds; pass it to sign with a fixed time.
     */
    fun sign(
      keys: Keys,
      kind: Int,
      tags: List<List<String>>,
      content: String,
      createdAt: Long = System.currentTimeMillis() / 1000,
    ): Event {
      // The id covers pubkey, time, kind, tags and content, so changing any of them through `copy`
      // needs a new sign.
      val id = idOf(keys.pubkeyHex, createdAt, kind, tags, content)
      // 32 fresh bytes of auxiliary randomness for the BIP-340 signature.
      val sig = Secp256k1.signSchnorr(id, keys.priv, random(32))
      return Event(Hex.encode(id), keys.pubkeyHex, createdAt, kind, tags, content, Hex.encode(sig))
    }

    /** Reads the fields only and throws on malformed input; [verified] checks id and signature. */
    fun parse(o: JSONObject): Event {
      val t = o.getJSONArray("tags")
      // Tags are kept in order, because the id hashes them in that order.
      val tags = List(t.length()) { i -> t.getJSONArray(i).let { a -> List(a.length()) { a.getString(it) } } }
      return Event(o.getString("id"), o.getString("pubkey"), o.getLong("created_at"), o.getInt("kind"), tags,
        o.getString("content"), o.getString("sig"))
    }

    /** Never throws: bad hex, a bad point or a bad signature all just mean "not verified". */
    fun verified(ev: Event): Boolean = try {
      val id = idOf(ev.pubkey, ev.createdAt, ev.kind, ev.tags, ev.content)
      // The id is compared as text. Hex.encode writes lowercase, so an id in uppercase does not
      // verify.
      Hex.encode(id) == ev.id && Secp256k1.verifySchnorr(Hex.decode(ev.sig), id, Hex.decode(ev.pubkey))
    } catch (e: Exception) {
      false
    }

    /**
     * A JSON string literal with NIP-01's escaping. Written by hand because the id hashes these exact bytes,
     * and org.json also escapes `</` and some Unicode, which would give other ids than every other client.
     */
    fun q(s: String): String = buildString(s.length + 2) {
      append('"')
      // Every character outside these cases is written as itself, non-ASCII included.
      for (c in s) when (c) {
        '"' -> append("\\\"")
        '\\' -> append("\\\\")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        '\b' -> append("\\b")
        '\u000c' -> append("\\f")
        // Other control characters can't stand raw in JSON; this is what JSON.stringify writes.
        in '\u0000'..'\u001f' -> append("\\u%04x".format(c.code))
        else -> append(c)
      }
      append('"')
    }

    private fun tagsJson(tags: List<List<String>>) =
      tags.joinToString(",", "[", "]") { t -> t.joinToString(",", "[", "]") { q(it) } }

    /**
     * The NIP-01 array [0,pubkey,created_at,kind,tags,content]. Kotlin's toByteArray is UTF-8.
     */
    private fun idOf(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String) =
      sha256("[0,${q(pubkey)},$createdAt,$kind,${tagsJson(tags)},${q(content)}]".toByteArray())
  }
}
