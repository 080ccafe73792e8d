package com.syvilix.desktop

import com.syvilix.buzzassistant.RelayClient
import com.syvilix.buzzassistant.zhEn

/** draft-send resilience:
 *  - draft chave por destino: raiz do thread, ou o par quando nao ha raiz
 *  - "duplicate" = o relay ja tem: sucesso
 *  - falha que espera mantem o draft; senao e recusada
 *  - espera 30s*2^n, teto 5min
 *  - texto igual + anexos iguais = mesmo envio */
object Confirm {
    enum class Step { DONE, WAIT, REFUSED }

    /**
     * With no thread root and no peer, the key is "draft:team".
     */
    fun draftKey(threadRoot: String?, dm: String?) = "draft:${threadRoot ?: dm ?: "team"}"

    /**
     * 30s, 60s, 120s, 240s, then 300s. The check for four or more also keeps the shift from
     * overflowing on large counts. Negative counts give 30s.
     */
    fun retryDelay(fails: Int): Long =
        if (fails >= 4) 300_000L else minOf(300_000L, 30_000L shl fails.coerceAtLeast(0))

    fun alreadyThere(msg: String) = msg.trimStart().startsWith("duplicate", ignoreCase = true)

    /**
     * The sent text goes above the kept draft. Equal or blank texts are not doubled.
     */
    fun mergeDraft(sent: String, existing: String): String =
        if (existing.isBlank() || existing == sent) sent
        else if (sent.isBlank()) existing else "$sent\n$existing"

    fun after(ok: Boolean, msg: String) = when {
        // A relay "duplicate" reply counts as delivered even when ok is false.
        ok || alreadyThere(msg) -> Step.DONE
        RelayClient.Failure.waits(msg) -> Step.WAIT
        else -> Step.REFUSED
    }

    fun same(
        list: List<Confirming>, draftKey: String,
        raw: String, files: List<Attachment>,
    ) = list.firstOrNull {
        // Text is compared trimmed. Attachments must match by absolute path in the same order.
        it.draftKey == draftKey && it.raw.trim() == raw.trim() &&
            it.files.map { a -> a.file.absolutePath } == files.map { a -> a.file.absolutePath }
    }

    /** aviso quando o relay recusou de vez */
    fun refusedText(msg: String, hadFiles: Boolean) =
        zhEn("发送失败：$msg", "Send failed: $msg") +
            if (hadFiles) zhEn("（附件要重新选）", " (pick the attachments again)") else ""

    val NOTE get() = zhEn(
        "中继还没回应，这条在确认有没有发到，会自己再试，不用重发",
        "The relay hasn't answered yet; checking whether this was sent. It will retry on its own, no need to resend",
    )
}
