package com.syvilix.desktop

import androidx.compose.runtime.mutableStateOf
import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageStart
import com.syvilix.buzzassistant.Waiting
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.ui.ChoiceCardSubmit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** The ❓ card's answer path: a member's question to the user, answered by a tap, against the stand-in host. */
class ChoiceCardTest : OneHostTest() {
    @Test
    fun aTapAnswersTheQuestionAndItLeavesWaiting() = runBlocking {
        val app = ownerApp()
        val link = KageApi(app.http).inviteLink(Company.current.relayHttp, app.keys)
        // Bob joins through his own client with do-nothing callbacks, and only his private key is
        // kept, so he can sign the question.
        val bob = Keys(KageStart(KageApi(OkHttpClient()), { _, _ -> }, { emptyList() }, {}).join(link).priv)
        val me = setOf(app.keys.pubkeyHex)
        // The question is published only after the owner shows in the relay's member list; the
        // wait gives up after 15 s.
        withTimeout(15_000) { while (app.keys.pubkeyHex !in app.relay.members.value) delay(100) }
        // The question's first line names the answerer, as an agent's ask does; the answer still goes to its author.
        val topic = "@${app.name(app.keys.pubkeyHex)} Release plan"
        val ask = Event.sign(bob, 9, listOf(listOf("h", Config.CHANNEL), listOf("p", app.keys.pubkeyHex)),
            "$topic\n❓1. Which build goes out first?\nA. Desktop\nB. Phone")
        host.publish(ask, bob.pubkeyHex)
        // The question must first show as waiting for me, so the later wait for it to leave really
        // measures the answer.
        withTimeout(15_000) { while (Waiting.of(app.relay.messages.value, me).none { it.id == ask.id }) delay(100) }

        // A single-choice tap sends at once, through the row's send path.
        val questions = Choices.questions(ask.content)
        val pick = mapOf(1 to Choices.Pick.Letter('A'))
        val sent = mutableStateOf<String?>(null)
        // Choices.sendsAtOnce decides from the questions and the pick whether this tap sends; here
        // there is one question and a letter pick.
        ChoiceCardSubmit(Choices.sendsAtOnce(questions, pick.getValue(1)), true, mutableStateOf(false), Choices.topic(ask.content),
            questions, pick, emptyMap(), CoroutineScope(Dispatchers.IO), sent, mutableStateOf(false)) { answerQuestion(app, ask, it) }
        withTimeout(15_000) { while (Waiting.of(app.relay.messages.value, me).any { it.id == ask.id }) delay(100) }
        // Each answer line reads "number. letter：option text" under a 【回答】 header with the topic,
        // e.g. "1. A：Desktop".
        assertEquals("【回答】$topic\n1. A：Desktop", sent.value)
        // The answer quotes the question, so its card reads it as answered.
        val status = Choices.status(ask, app.relay.messages.value, { it.pubkey in me }, System.currentTimeMillis() / 1000)
        assertEquals(mapOf(1 to "A"), Choices.picked(status.answer!!.content))
        assertEquals(listOf(bob.pubkeyHex), status.answer!!.tags.filter { it[0] == "p" }.map { it[1] })
        // Once an answer is found, the card no longer offers a one-tap send.
        assertFalse(status.oneTap)
        app.signOut()
    }
}
