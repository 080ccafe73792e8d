@file:JvmName("HandoffsKt")

package com.syvilix.buzzassistant

/** 栏排出清单——有记的照记、新配的栏按名垫到末。 */
fun orderChannels(channels: Map<String, String>, order: List<String>): List<Pair<String, String>> =
    channels.entries.sortedWith(compareBy({ order.indexOf(it.key).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.value })).map { it.key to it.value }

/** 把 id 在清单里移动 by 格，到头为止；不在清单里则原样返回。 */
fun moveInOrder(ids: List<String>, id: String, by: Int): List<String> {
    // Unknown ids return the original list unchanged rather than a copy.
    val from = ids.toMutableList(); val i = from.indexOf(id); if (i < 0) return ids
    // The target index is clamped before removal, so moving the last item by +1 keeps it last.
    val to = (i + by).coerceIn(0, from.lastIndex); from.removeAt(i); from.add(to, id); return from
}
