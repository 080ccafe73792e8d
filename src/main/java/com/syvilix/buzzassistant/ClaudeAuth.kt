package com.syvilix.buzzassistant

/** claude 登录态：mode 为登录方式（未登录为 null），keyHint 为 key 的提示，ready 表示是否可用。*/
data class ClaudeAuth(val mode: String?, val keyHint: String?, val ready: Boolean)
