/*
 * Pairs a list of channel string pairs with an optional topic.
 */
package com.syvilix.buzzassistant

data class ChannelSection(val topic: ChannelTopic?, val channels: List<Pair<String, String>>)
