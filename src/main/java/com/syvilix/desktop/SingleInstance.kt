/*
 * Keeps one running copy per data directory by holding an OS lock on instance.lock for the whole
 * process life, and records the holder's pid in instance.pid. A later launch that fails acquire
 * drops a show.request file with askToShow, and the holder's watch loop deletes it and calls show.
 * If nobody consumes the request, replaceStuck kills the holder and polls acquire until it wins.
 * relaunch must release the lock before starting the new process.
 */
package com.syvilix.desktop

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

/**
 * 判"是不是已经在运行"用文件锁：一把锁只归一个进程，进程死了锁自己释放，
 * 所以它不会因为崩溃遗留而误判"已在运行"。
 * 第二份启动时通过 show.request 文件叫持锁的那份弹窗。
 */
object SingleInstance {
    // object 就是单例，锁常驻到进程退出
    private var lock: FileLock? = null

    /**
     * A getter, so dataDir is read again on every access.
     */
    private val showFile get() = File(dataDir, "show.request")   // 第二份复用我们写这里叫窗
    private val pidFile get() = File(dataDir, "instance.pid")    // 持锁进程的 pid

    /** 拿到锁返回 true。 */
    fun acquire(): Boolean = try {
        // tryLock gives null when another process holds the lock; an overlapping lock already held
        // in this JVM throws and lands in the catch as false.
        lock = RandomAccessFile(File(dataDir, "instance.lock"), "rw").channel.tryLock()
        // A failed pid write is ignored; the lock still counts as acquired.
        if (lock != null) runCatching { pidFile.writeText(ProcessHandle.current().pid().toString()) }
        lock != null
    } catch (_: Exception) {
        false
    }

    /** 丢锁 + 新起一份。 */
    fun relaunch() {
        // Outside a packaged launch the property is absent and nothing happens.
        val exe = System.getProperty("jpackage.app-path") ?: return
        runCatching { lock?.release() }   // 必须先放，新进程才拿得到
        ProcessBuilder(exe).start()
        exitProcess(0)
    }

    /**
     * 第二份叫窗：投个请求文件，最多等 waitMs 看对面有没有把它取走。
     * 取走了返回 true；投递失败或超时返回 false（超时会把没人取的请求文件删掉）。
     */
    fun askToShow(waitMs: Long = 4000): Boolean {
        // Only the file's existence matters to watch; the timestamp content is never read.
        runCatching { showFile.writeText(System.currentTimeMillis().toString()) }.onFailure { return false }
        val until = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < until) {
            // Watch polls every 500 ms, so the default 4000 ms gives it about eight chances.
            if (!showFile.exists()) return true   // 对面已消费请求
            Thread.sleep(150)
        }
        runCatching { showFile.delete() }
        return false
    }

    /** 守锁的人起个后台 watcher：收到 show.request 才掉 UI，文件本身心跳不亮。 */
    suspend fun watch(show: () -> Unit) {
        runCatching { showFile.delete() }   // 开机扫掉上次没来得及消费的陈年旧窗
        while (true) {
            if (showFile.exists()) {
                runCatching { showFile.delete() }
                show()
            }
            // delay suspends, so cancelling the calling coroutine ends this otherwise endless
            // loop.
            delay(500)
        }
    }

    // 自己和父进程都不算"别的副本"
    private fun notMe(pid: Long): Boolean {
        val me = ProcessHandle.current()
        // With no parent, -1 matches no real pid.
        return pid != me.pid() && pid != me.parent().map { it.pid() }.orElse(-1L)
    }

    /** 用 tasklist 按映像名枚举同名 exe 的进程 pid（去掉自己和父进程），失败就当没有。 */
    private fun otherCopies(): List<Long> = runCatching {
        val p = ProcessBuilder(
            "tasklist", "/FI", "IMAGENAME eq ${Brand.name}.exe", "/FO", "CSV", "/NH"
        ).redirectErrorStream(true).start()
        val csv = p.inputStream.bufferedReader().readText().also { p.waitFor() }
        // A row like "X.exe","1234","Console",... splits on "," so index 1 gives 1234; "INFO: ..."
        // lines have no such separator and are dropped.
        csv.lines().mapNotNull { it.split("\",\"").getOrNull(1)?.trim('"')?.toLongOrNull() }
            .filter { notMe(it) }
    }.getOrDefault(emptyList())

    /**
     * 锁还被占着但那份已经叫不出窗：强杀占锁的副本，再在 8 秒内反复试着拿锁。
     * 返回这回拿没拿到。
     */
    fun replaceStuck(): Boolean {
        // 登记过的锁主还在就只杀它，否则杀枚举到的全部副本
        val reg = runCatching { pidFile.readText().trim().toLong() }.getOrNull()
        val copies = otherCopies()
        // E.g. reg 1234 with copies [1234, 5678] kills only 1234; a stale reg 999 kills both.
        val guard = if (reg != null && reg in copies) listOf(reg) else copies
        guard.forEach { ProcessHandle.of(it).ifPresent(ProcessHandle::destroyForcibly) }
        val until = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < until) {
            // Retrying is needed because a killed process releases its lock only some time later.
            if (acquire()) return true
            Thread.sleep(300)
        }
        return false
    }
}
