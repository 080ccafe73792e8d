package com.syvilix.desktop

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

object Translator {
    fun chinese(text: String): Boolean {
        val letters = text.count { it.isLetter() }
        // Only code points 0x4E00..0x9FFF count as Chinese. Example: "你好 ok" has 4 letters, 2 of
        // them CJK, so 0.5 > 0.3 gives "en". The letters > 0 check avoids dividing by zero, and
        // text without letters goes to zh-CN.
        return letters > 0 && text.count { it.code in 0x4E00..0x9FFF }.toDouble() / letters > 0.3
    }

    // Mostly-Chinese text is translated to English, anything else to Simplified Chinese.
    fun translate(http: OkHttpClient, text: String): String {
        val tl = if (chinese(text)) "en" else "zh-CN"
        val req = Request.Builder()
            // -Dkage.translate points it at another host (the stand-in in stubs/); unset, Google's.
            .url(System.getProperty("kage.translate", "https://translate.googleapis.com") +
                "/translate_a/single?client=gtx&sl=auto" +
                "&tl=$tl&dt=t")
            .post(FormBody.Builder().add("q", text.take(4800)).build())
            .build()
        return http.newCall(req).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            // Response is [[["译文","原文",...]]] — join the translated parts only.
            val parts = JSONArray(resp.body!!.string()).getJSONArray(0)
            (0 until parts.length()).joinToString("") { parts.getJSONArray(it).optString(0) }.trim()
        }
    }
}
