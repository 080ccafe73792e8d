/*
 * Maps each download url to the absolute path it was saved to, in a Properties index loaded once
 * here and rewritten in full by remember. target reuses a file that saved still finds, or else
 * picks a free name. A caller records its result with remember so later calls reuse that file.
 */
package com.syvilix.desktop

import java.io.File
import java.util.Properties

/**
 * url→本地文件 的下载索引。**同一条消息反复下载不会变成多份**：
 * 若记录里那次下载的文件还在盘上，直接复用那一份。
 *
 * 只记路径、不删文件。文件不在时重新定名、并覆盖记录。
 */
class Downloads(private val index: File) {
    private val map = Properties()

    init {
        // A failed load is swallowed, so the index may start empty.
        if (index.exists()) runCatching { index.inputStream().use { map.load(it) } }
    }

    /** 下过且文件还在（非空）才算。 */
    @Synchronized
    fun saved(url: String): File? =
        map.getProperty(url)?.let(::File)?.takeIf { it.exists() && it.length() > 0 }

    /**
     * 给这条 url 定落盘名：
     *  - 下过且文件还在 → 直接复用；
     *  - 否则在 [dir] 里**挑个没被占用的名**（含正好同名的已有文件）：`名 (2).扩展名`、`名 (3).扩展名`……
     * 返回的文件不一定存在。
     */
    @Synchronized
    fun target(dir: File, url: String, name: String): File {
        saved(url)?.let { return it }
        // 记录里指向但文件没了的名字也算占用——不然会覆盖掉本来的那份。
        val taken = map.values.toHashSet()
        // For "a.tar.gz", base is "a.tar" and ext is ".gz"; a name without a dot stays whole as
        // base and gets no ext.
        val base = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var n = 1
        var f = File(dir, name)
        // ++n makes the first suffix "(2)".
        while (f.exists() || f.absolutePath in taken) f = File(dir, "$base (${++n})$ext")
        return f
    }

    @Synchronized
    fun remember(url: String, file: File) {
        map.setProperty(url, file.absolutePath)
        runCatching { index.outputStream().use { map.store(it, null) } }
    }
}
