/*
 * Rule-based classification of a Buzz message as a request to the reader. The text is cleaned
 * once, then the regexes are tried in a fixed order, so earlier rules override later ones.
 */
package com.syvilix.buzzassistant

/** 判断一条 Buzz 是不是在请对方动手（委托/提问/求助）。
 *  规则型纯函数：先剥掉引用块和 @ 提及，TELLING 先否决；
 *  对对方的分句命中 ASK 或全文命中信息问句即算；以 REPORT 开头的轻应答不算；
 *  否则看对对方的分句是否以动作动词开头（DO）。 */
object Asks {

    // 明说不用回/只是通知/仅供参考就否决
    private val TELLING = Regex("不用回复|不用回|不用测试|不用做|不需要回复|只是告诉你|只是通知|仅供参考|供参考|(?i:\\bFYI\\b)")

    // 轻应答/完成回报：以这些开头的不算请求（ASK 与问句优先判定）
    private val REPORT = Regex("^(?:谢谢|感谢|多谢|查好了|查完了|看完了|看过了|做好了|做完了|弄好了|改好了|发好了|记好了|写好了|完成了|已完成|已经|收到|好的|好啊|搞定|OK|ok)")

    private val ASK = Regex(
        "帮我|帮忙|帮她|帮他" +
        "|(?<![申邀])请(?![问假客])" +   // 申请/邀请、请问/请假/请客不是向人求助
        "|麻烦|拜托" +
        "|你需要|你要|你去|你先|你再|你来|你帮|你负责|记得|提醒我|可以帮|能不能帮|能帮|要你|想请" +
        "|交给你|负责|跟进|补充一条|补充一下|再补充|特别交代|紧急" +
        "|优先(?:解决|处理|做|查|看)|尽快|马上(?:去|做|查|处理|解决)|立刻|赶快" +
        "|(?<![已经])解决(?![了好])" +
        // 动作·一下 / 产出一份某物
        "|(?:查|看|找|研究|处理|算|检查|比较|确认|整理|准备|安排|改|核对|问|试|测)一下" +
        "|(?:写|做|出|画|列|整理|准备)(?:一份|一个|一张|一下)")

    // 信息求取的问句：疑问词之后 40 字内（不跨句号/叹号/换行）出现问号
    private val INFO_QUESTION = Regex("(?:怎么|如何|多少|哪里|哪个|哪些|哪家|什么时候|几点|几号|几个|为什么|有没有|能不能|可不可以|是否)[^。！!\\n]{0,40}[？?]")
    /**
     * Anchored at clause start, so optional repeated fillers can precede the verb, as in "然后去买票".
     * The lookahead rejects completed forms such as 看到 or 做完.
     */
    private val DO = Regex("^(?:再|顺便|先|也|然后|另外|还要|还有|帮|去)*(?:查|找|搜|看|读|听|整理|写|画|做|出|发|算|订|约|安排|改|修|加|删|翻译|准备|研究|学习|列|比较|总结|检查|核对|更新|下载|上传|设置|记|追踪|跟进|联系|回复|问|买|打电话|提醒|通知|告诉)(?!到|过|完|好|了)")

    fun isAsk(text: String): Boolean {
        // Quoted lines starting with ">" are dropped first, so quoted asks never count.
        val s = plain(text.lines().filterNot { it.trimStart().startsWith(">") }.joinToString("\n"))
            .replace(Topic.MENTION, " ")
            .trim().trimStart('，', ',', '：', ':', ' ')
        if (s.isBlank() || TELLING.containsMatchIn(s)) return false
        // Splitting strips question marks, so INFO_QUESTION is matched against the whole string
        // instead.
        val clauses = s.split(Regex("[。！!？?\\n；;，,]")).map { it.trim() }.filter { it.isNotEmpty() }
        // 以“我”开头、不含“你”“帮”的分句是在说自己，不算对对方的请求
        val themClauses = clauses.filterNot { it.startsWith("我") && !it.contains("你") && !it.contains("帮") }
        // This runs before the REPORT check, so "谢谢，帮我查一下" still counts as an ask.
        if (themClauses.any { ASK.containsMatchIn(it) } || INFO_QUESTION.containsMatchIn(s)) return true
        if (REPORT.containsMatchIn(s)) return false
        // For example, "另外订机票" matches DO and returns true.
        return themClauses.any { DO.containsMatchIn(it) }
    }
}
