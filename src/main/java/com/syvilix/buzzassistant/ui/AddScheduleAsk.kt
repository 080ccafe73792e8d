package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.zhEn

/** The DM text asking assistant [name] to add a scheduled task on [pc]; [words] say what and when, as typed. */
fun addScheduleAsk(name: String, pc: String, words: String): String =
    zhEn("@$name 请在「$pc」上加一个电脑排程：", "@$name please add a PC schedule on “$pc”: ") + words.trim()
