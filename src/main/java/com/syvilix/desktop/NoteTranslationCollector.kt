package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.TurnNote
import com.syvilix.buzzassistant.TurnNotes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// Agents' progress lines come in their own language: each line not yet translated goes through the
// Translator once, and relay.addZh shows it in the Work view and the office and publishes it for the
// user's other PCs. A mostly-Chinese line needs none (the Translator would turn it into English) and keeps its text.
internal class NoteTranslationCollector(private val app: DesktopApp) : FlowCollector<List<TurnNote>> {
    override suspend fun emit(notes: List<TurnNote>) {
        val todo = TurnNotes.texts(notes).filter { it !in app.relay.zh.value && !Translator.chinese(it) }
        if (todo.isEmpty()) return
        val got = LinkedHashMap<String, String>()
        withContext(Dispatchers.IO) {
            for (t in todo) {
                // Offline, the first failure ends this round; the next bundle tries the rest again.
                try { got[t] = Translator.translate(app.http, t) } catch (e: Exception) { ErrorLog.write("progress translation failed", e); break }
            }
        }
        if (got.isNotEmpty()) app.relay.addZh(got)
    }
}
