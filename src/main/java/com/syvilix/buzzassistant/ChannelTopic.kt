package com.syvilix.buzzassistant

/** 一个主题段：名下的频道，可折叠。*/
data class ChannelTopic(val id: String, val name: String, val channels: List<String>, val folded: Boolean = false)
