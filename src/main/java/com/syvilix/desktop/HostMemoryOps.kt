package com.syvilix.desktop

import com.syvilix.buzzassistant.PcMemory

/**
 * 内存相关动作的依赖：落盘的 [MemoryStore] 加上读/清理/就绪三个原语。
 * 三原语可按名参数替换，默认用 [WinMemory]。[close] stops the leftover agent processes and
 * gives how many it closed and the MB that freed.
 */
class HostMemoryOps(
    val store: MemoryStore,
    val read: (PcMemory.Clean?) -> PcMemory? = { WinMemory.read(it) },
    val clean: (Int) -> PcMemory.Clean = { WinMemory.clean(it) },
    val standbyReady: () -> Boolean = { WinMemory.standbyReady() },
    val close: () -> Pair<Int, Long> = { WinMemory.closeLeftovers() },
)
