/*
 * Checks the Nostr primitives: event signing and verification through a JSON round trip, NIP-44 v2
 * conversation keys and payload encryption against fixed vectors, and NIP-49 decryption of a
 * password-protected private key.
 */
package com.syvilix.buzzassistant.nostr

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NostrTest {
  @Test
  fun `a signed event verifies as it comes back from a relay and fails once its content changes`() {
    // The tags include a one-element tag, and the content has a newline, quotes, an angle-bracket
    // sequence and CJK text. All of it must serialize so the id still matches after parsing.
    val ev = Event.sign(Keys(), 1, listOf(listOf("p", "ab"), listOf("-")), "line\n\"quoted\" </tag> 中文")
    assertTrue(Event.verified(Event.parse(JSONObject(ev.toJson()))))
    // The copy keeps the old id and signature, so a changed content no longer matches them.
    assertFalse(Event.verified(ev.copy(content = ev.content + " ")))
  }

  @Test
  fun `NIP-44 v2 matches the published vectors`() {
    // nip44.vectors.json, v2.valid.get_conversation_key[0] and encrypt_decrypt[0]
    assertEquals(
      "3dfef0ce2a4d80a25e7a328accf73448ef67096f65f79588e358d9a0eb9013f1",
      Hex.encode(Keys(Hex.decode("315e59ff51cb9209768cf7da80791ddcaae56ac9775eb25b6dee1234bc5d2268"))
        .conversationKey("c2f9d9948dc8c7c38321e4b85c8558872eafa0641cd269db76848a6073e69133")),
    )
    // A second conversation key, which is then used to decrypt a fixed payload and for a round
    // trip.
    val ck = Keys(Hex.decode("0000000000000000000000000000000000000000000000000000000000000001"))
      .conversationKey("c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5")
    assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", Hex.encode(ck))
    val payload = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaC" +
      "XlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"
    assertEquals("a", Nip44.decrypt(payload, ck))
    val text = "表ポあA鷗ŒéＢ逍Üßªąñ丂㐀𠀀".repeat(20)
    // A long mixed-script text, including a character outside the Basic Multilingual Plane, must
    // survive encryption and decryption unchanged.
    assertEquals(text, Nip44.decrypt(Nip44.encrypt(text, ck), ck))
  }

  @Test
  fun `NIP-49 decrypts the spec's ncryptsec`() {
    val ncryptsec = "ncryptsec1qgg9947rlpvqu76pj5ecreduf9jxhselq2nae2kghhvd5g7dgjtcxfqtd67p9m0w57lspw8gsq6yphnm8623ns" +
      "l8xn9j4jdzz84zm3frztj3z7s35vpzmqf6ksu8r89qk5z2zxfmu5gv8th8wclt0h4p"
    // The password passed to decrypt must be exactly the one the key was encrypted with.
    assertArrayEquals(
      Hex.decode("3501454135014541350145413501453fefb02227e449e57cf4d3a3ce05378683"),
      Nip49.decrypt(ncryptsec, "nostr"),
    )
  }
}
