/*
 * Reads Windows memory figures and frees memory on demand. read() builds a PcMemory from three
 * sources: physical totals from GlobalMemoryStatusEx, list sizes from a PDH query that stays open,
 * and per-name working-set sums from a Toolhelp process snapshot. clean() samples agent CPU
 * through AgentGuard for a few seconds and empties other processes' working sets. It then purges
 * the standby list, either directly or through a scheduled task that setupStandby() registers once
 * with elevation. scan() and closeLeftovers() use the same CPU sampling to find idle agent process
 * trees and terminate them.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.PcMemory
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.BaseTSD
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Pdh
import com.sun.jna.platform.win32.Tlhelp32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.util.Base64
import kotlin.jvm.JvmField

object WinMemory {

    /**
     * GetProcessMemoryInfo needs the cb field of Counters set to the structure's own size first,
     * as workingSet does.
     */
    private interface PsapiX : Library {
        fun GetProcessMemoryInfo(process: WinNT.HANDLE, counters: Counters, cb: Int): Boolean
        fun EmptyWorkingSet(process: WinNT.HANDLE): Boolean
    }
    /**
     * The return value is an NTSTATUS, and the callers treat 0 as success.
     */
    private interface NtDll : Library {
        fun NtSetSystemInformation(infoClass: Int, info: Pointer, length: Int): Int
    }

    /**
     * Both libraries load on first use, so psapi is first loaded by workingSet or clean, and ntdll
     * by a direct purge attempt.
     */
    private val psapi: PsapiX by lazy { Native.load("psapi", PsapiX::class.java) }
    private val ntdll: NtDll by lazy { Native.load("ntdll", NtDll::class.java) }

    private const val QUERY_LIMITED = 0x1000
    private const val VM_READ = 0x0010
    private const val SET_QUOTA = 0x0100
    private const val TERMINATE = 0x0001
    /**
     * Byte-to-megabyte divisor. Integer division truncates, so 1.9 MB reports as 1.
     */
    private const val MB = 1024 * 1024L

    /**
     * This information class and command go to NtSetSystemInformation in clean(), and the HELPER
     * script passes the same pair.
     */
    private const val SYSTEM_MEMORY_LIST_INFORMATION = 80
    private const val MEMORY_PURGE_STANDBY_LIST = 4

    // 内存列表的 PDH 计数器
    private val counterPaths = mapOf(
        "standby_core" to "\\Memory\\Standby Cache Core Bytes",
        "standby_normal" to "\\Memory\\Standby Cache Normal Priority Bytes",
        "standby_reserve" to "\\Memory\\Standby Cache Reserve Bytes",
        "free" to "\\Memory\\Free & Zero Page List Bytes",
        "modified" to "\\Memory\\Modified Page List Bytes",
    )
    /**
     * Created on the first lists() call and kept open afterwards. counters holds only the paths
     * that PdhAddEnglishCounter accepted, keyed by the short names above.
     */
    private var query: WinNT.HANDLE? = null
    private val counters = HashMap<String, WinNT.HANDLE>()

    /**
     * Synchronized because query and counters are initialised lazily and shared. If opening the
     * query fails, nothing is stored and the next call retries. A counter that cannot be added is
     * missing from the result, and read() treats a missing key as 0.
     */
    @Synchronized
    private fun lists(): Map<String, Long> {
        if (query == null) {
            val q = WinNT.HANDLEByReference()
            if (Pdh.INSTANCE.PdhOpenQuery(null, BaseTSD.DWORD_PTR(0), q) != 0) return emptyMap()
            query = q.value
            for ((k, path) in counterPaths) {
                val c = WinNT.HANDLEByReference()
                if (Pdh.INSTANCE.PdhAddEnglishCounter(q.value, path, BaseTSD.DWORD_PTR(0), c) == 0) {
                    counters[k] = c.value
                }
            }
        }
        // Each call collects a fresh sample. A failed collection returns an empty map, and a
        // failed per-counter read yields 0; the raw FirstValue is returned without formatting.
        if (Pdh.INSTANCE.PdhCollectQueryData(query) != 0) return emptyMap()
        return counters.mapValues { (_, c) ->
            val raw = Pdh.PDH_RAW_COUNTER()
            if (Pdh.INSTANCE.PdhGetRawCounterValue(c, WinDef.DWORDByReference(), raw) == 0) {
                raw.FirstValue
            } else 0L
        }
    }

    /**
     * Returns (total, available) physical bytes. Callers derive used memory as total minus
     * available.
     */
    private fun status(): Pair<Long, Long> {
        val s = WinBase.MEMORYSTATUSEX()
        Kernel32.INSTANCE.GlobalMemoryStatusEx(s)
        return s.ullTotalPhys.toLong() to s.ullAvailPhys.toLong()
    }

    /**
     * Walks a one-shot snapshot and reuses the same entry struct for every Process32Next call, so
     * each Proc copies the fields out straight away. An invalid snapshot gives an empty list, and
     * the finally closes the handle even if building an entry throws.
     */
    private fun processes(): List<AgentGuard.Proc> {
        val snap = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, WinDef.DWORD(0))
        if (snap == WinBase.INVALID_HANDLE_VALUE) return emptyList()
        val out = mutableListOf<AgentGuard.Proc>()
        try {
            val e = Tlhelp32.PROCESSENTRY32()
            if (Kernel32.INSTANCE.Process32First(snap, e)) {
                do {
                    out += AgentGuard.Proc(
                        pid = e.th32ProcessID.toInt(),
                        parent = e.th32ParentProcessID.toInt(),
                        name = Native.toString(e.szExeFile),
                    )
                } while (Kernel32.INSTANCE.Process32Next(snap, e))
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(snap)
        }
        return out
    }

    /**
     * Returns the smaller of working set and pagefile usage, in bytes. For example, a 300 MB
     * working set with 120 MB pagefile usage counts as 120 MB. Processes that cannot be opened
     * count as 0.
     */
    private fun workingSet(pid: Int): Long {
        val h = Kernel32.INSTANCE.OpenProcess(QUERY_LIMITED or VM_READ, false, pid) ?: return 0L
        return try {
            val c = Counters()
            c.cb = c.size()
            if (psapi.GetProcessMemoryInfo(h, c, c.size()))
                minOf(c.WorkingSetSize.toLong(), c.PagefileUsage.toLong())
            else 0L
        } finally {
            Kernel32.INSTANCE.CloseHandle(h)
        }
    }

    /**
     * Any exception yields null, not a partial snapshot. The optional clean result is attached
     * unchanged.
     */
    fun read(clean: PcMemory.Clean? = null): PcMemory? = runCatching {
        val (total, avail) = status()
        val l = lists()
        // Groups by image name with a lower- or upper-case .exe suffix stripped, then sums bytes
        // before dividing. Three app.exe instances of 200, 150 and 50 MB become one entry of 400,
        // and small processes are not each rounded to 0.
        val sums = processes().groupBy {
            it.name.removeSuffix(".exe").removeSuffix(".EXE")
        }.mapValues { (_, ps) -> ps.sumOf { workingSet(it.pid) } / MB }
        // Names whose sum truncates to 0 MB are dropped, and at most the eight largest remain,
        // largest first.
        val top = sums.filterValues { it > 0 }.entries
            .sortedByDescending { it.value }.take(8)
            .map { it.key to it.value }
        // at is in epoch seconds. standbyMb adds the three standby lists before dividing, and any
        // counter missing from lists() contributes 0.
        PcMemory(
            at = System.currentTimeMillis() / 1000,
            totalMb = total / MB,
            availMb = avail / MB,
            standbyMb = ((l["standby_core"] ?: 0L) + (l["standby_normal"] ?: 0L) + (l["standby_reserve"] ?: 0L)) / MB,
            freeMb = (l["free"] ?: 0L) / MB,
            modifiedMb = (l["modified"] ?: 0L) / MB,
            top = top,
            clean = clean,
        )
    }.getOrNull()

    /**
     * The low half is masked because toLong() sign-extends a negative Int, which would corrupt the
     * high 32 bits.
     */
    private fun raw(t: WinBase.FILETIME): Long =
        (t.dwHighDateTime.toLong() shl 32) or (t.dwLowDateTime.toLong() and 0xFFFFFFFFL)

    /** (累计CPU毫秒, 启动时间) */
    private fun times(pid: Int): Pair<Long, Long>? {
        // Returns (kernel plus user CPU time, creation time). Both come from FILETIME values
        // counted in 100-ns units, so dividing by 10000 gives milliseconds. The creation time is
        // also shifted by a fixed offset before guard and scan pair it with
        // System.currentTimeMillis(). Returns null if the process cannot be opened or queried.
        val h = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid)
            ?: return null
        return try {
            val c = WinBase.FILETIME()
            val e = WinBase.FILETIME()
            val k = WinBase.FILETIME()
            val u = WinBase.FILETIME()
            // Returning from inside try still runs the finally, so the handle is closed on every
            // path.
            if (!Kernel32.INSTANCE.GetProcessTimes(h, c, e, k, u)) return null
            (raw(k) + raw(u)) / 10000 to (raw(c) / 10000 - 11644473600000L)
        } finally {
            Kernel32.INSTANCE.CloseHandle(h)
        }
    }

    /** 量 watchMs 内各 agent 进程的 CPU 增量，交给 AgentGuard 算出要保留的进程 */
    private fun guard(procs: List<AgentGuard.Proc>, busy: Int, watchMs: Long = 3000): AgentGuard.Keep {
        // Only processes in agent groups are sampled. Each one's CPU delta is the second reading
        // minus the first, e.g. 12000 ms then 12450 ms gives 450.
        val theirs = AgentGuard.groups(procs).flatten()
        val first = theirs.associateWith(::times)
        // Blocks the calling thread for watchMs, so clean() takes at least that long.
        Thread.sleep(watchMs)
        val cpu = theirs.associateWith { pid ->
            val a = first[pid]?.first
            val b = times(pid)?.first
            // If either reading failed, the process gets 0 CPU. A process with no first sample
            // also has no entry in started.
            if (a != null && b != null) b - a else 0L
        }
        val started = first.mapNotNull { (pid, t) -> t?.let { pid to it.second } }.toMap()
        return AgentGuard.keep(procs, cpu, started, System.currentTimeMillis(), busy)
    }

    /** 修剪其他进程的工作集，并尝试清待机缓存 */
    fun clean(busy: Int): PcMemory.Clean {
        // Agent sampling runs before the first status() reading, so the freed figure covers only
        // trimming and the purge.
        val procs = processes()
        val keep = guard(procs, busy)
        val (t0, a0) = status()
        // Used bytes before cleaning. freedMb is before minus after, clamped at 0: 9000 MB used
        // before and 8200 after reports 800, while a rise reports 0.
        val before = t0 - a0

        val fg = IntByReference()
        User32.INSTANCE.GetWindowThreadProcessId(User32.INSTANCE.GetForegroundWindow(), fg)
        val front = fg.value
        val me = Kernel32.INSTANCE.GetCurrentProcessId()
        var trimmed = 0
        for (pid in procs.map { it.pid }) {
            // Skips PIDs 0 and 4, the process owning the foreground window, and this process
            // itself.
            if (pid == 0 || pid == 4 || pid == front || pid == me) continue
            // 跳过要保留的 agent 进程
            if (pid in keep.pids) continue
            // EmptyWorkingSet needs quota-setting plus limited-query access. Processes that refuse
            // the handle are skipped silently, and trimmed counts only successful calls.
            val h = Kernel32.INSTANCE.OpenProcess(
                SET_QUOTA or WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid,
            ) ?: continue
            try {
                if (psapi.EmptyWorkingSet(h)) trimmed++
            } finally {
                Kernel32.INSTANCE.CloseHandle(h)
            }
        }

        // Direct purge: enables the privilege on this process, then sends
        // MEMORY_PURGE_STANDBY_LIST as a 4-byte int, and status 0 means cleared. use closes the
        // Privilege afterwards, and any exception, including failing to enable it, counts as
        // false.
        val standby = runCatching {
            Advapi32Util.Privilege("SeProfileSingleProcessPrivilege").use { p ->
                p.enable()
                val cmd = Memory(4)
                cmd.setInt(0, MEMORY_PURGE_STANDBY_LIST)
                ntdll.NtSetSystemInformation(SYSTEM_MEMORY_LIST_INFORMATION, cmd, 4) == 0
            }
        }.getOrDefault(false)

        // 直接清不成时，交给已注册的计划任务（最高权限）去清
        val viaTask = !standby && standbyReady() && purgeViaTask()
        val (t1, a1) = status()
        val after = t1 - a1

        // note stays empty on success. Otherwise standbyReady() is queried again to choose between
        // a "task exists but failed" message and a "not set up yet" message.
        return PcMemory.Clean(
            at = System.currentTimeMillis() / 1000,
            freedMb = maxOf((before - after) / MB, 0L),
            trimmed = trimmed,
            standbyCleared = standby || viaTask,
            note = if (standby || viaTask) "" else
                if (standbyReady()) "待机缓存这次没清成"
                else "待机缓存要先在电脑版开启「清待机缓存」",
            keptAgents = keep.working,
            keptAll = keep.all,
        )
    }

    /** 计划任务每次执行都把清理结果写到这里 */
    private val resultFile = File(
        System.getenv("ProgramData") ?: "C:\\ProgramData", "LucasAI\\standby-purge.txt",
    )

    /**
     * Must match the TaskPath and TaskName registered in setupStandby.
     */
    private const val TASK = "LucasAI\\PurgeStandby"

    /**
     * 运行计划任务去清待机缓存，最多等 15 秒看结果文件有没有新写入。
     */
    private fun purgeViaTask(): Boolean = runCatching {
        // Takes the modification time before starting the task, so an old result is never taken
        // for a new one. schtasks /run only starts the task, so its exit code says nothing about
        // the purge itself.
        val before = resultFile.lastModified()
        val p = ProcessBuilder("schtasks", "/run", "/tn", TASK)
            .redirectErrorStream(true).start()
        // Draining the output before waitFor stops a full pipe buffer from blocking the child.
        p.inputStream.readAllBytes(); p.waitFor()
        // Polls every 300 ms for up to 15 s. The script writes the status code, then a timestamp,
        // so a line starting with "0 " means success; a nonzero status or a timeout gives false.
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            if (resultFile.lastModified() != before) break
            Thread.sleep(300)
        }
        // 拿到新结果了，看是不是清掉了（首字段 0）
        resultFile.lastModified() != before && resultFile.readText().trim().startsWith("0 ")
    }.getOrDefault(false)

    /**
     * The helper script is written here by the elevated setup in setupStandby.
     */
    private val helperDir = File(System.getenv("ProgramFiles") ?: "C:\\Program Files", "Lucas AI Tools")

    /**
     * schtasks /query exits 0 when the task exists, so this reports registration, not whether the
     * last purge worked. A failure to launch schtasks counts as not ready.
     */
    fun standbyReady(): Boolean = runCatching {
        val p = ProcessBuilder("schtasks", "/query", "/tn", TASK)
            .redirectErrorStream(true).start()
        p.inputStream.readAllBytes()
        p.waitFor() == 0
    }.getOrDefault(false)

    // ─── 进程体检 ───

    /** 一个 agent 进程组：内存合计 MB，以及其中 claude.exe 会话的启动时间 */
    data class Group(val acp: Int, val mb: Long, val sessionStarts: List<Long>)
    /**
     * leftovers maps each leftover PID to a pair: its agent group key, and the MB of itself plus
     * its direct children.
     */
    data class Scan(val groups: List<Group>, val leftovers: Map<Int, Pair<Int, Long>>)

    /** 量 watchMs 内各 agent 进程的 CPU 增量，找出闲置的遗留进程 */
    fun scan(watchMs: Long = 3000): Scan {
        val procs = processes()
        val byAgent = AgentGuard.groupsByAgent(procs)
        val theirs = byAgent.values.flatten()
        val first = theirs.associateWith(::times)
        Thread.sleep(watchMs)
        // A failed reading becomes Long.MAX_VALUE / 4, so AgentGuard.leftovers sees the process as
        // busy, not idle.
        val cpuEnd = theirs.associateWith { pid ->
            val a = first[pid]?.first
            val b = times(pid)?.first
            if (a != null && b != null) b - a else -1L
        }.mapValues { if (it.value < 0) Long.MAX_VALUE / 4 else it.value } // 读取失败不冒充闲置
        val startNow = first.mapNotNull { (pid, t) -> t?.let { pid to it.second } }.toMap()
        // 2 * 3600_000L is two hours in milliseconds. It is passed with the start times and the
        // current time.
        val leftoverPids = AgentGuard.leftovers(procs, cpuEnd, startNow, System.currentTimeMillis(), 2 * 3600_000L)
        // Working sets are read after the sleep and truncated to MB per process, so group sums add
        // values that are already truncated.
        val ws = theirs.associateWith { workingSet(it) / MB }
        val byPid = procs.associateBy { it.pid }
        // A group's session start list keeps only members whose image name matches the literal
        // case-insensitively and whose start time was read. A leftover is attributed to the first
        // group whose PID list contains it.
        return Scan(
            groups = byAgent.map { (acp, pids) ->
                Group(
                    acp,
                    pids.sumOf { ws[it] ?: 0L },
                    pids.filter { byPid[it]?.name?.equals("claude.exe", true) == true }
                        .mapNotNull { startNow[it] },
                )
            },
            leftovers = leftoverPids.associateWith { pid ->
                Pair(byAgent.entries.first { pid in it.value }.key, (ws[pid] ?: 0L) + (procs.filter { it.parent == pid }).sumOf { ws[it.pid] ?: 0L })
            },
        )
    }

    /** 停掉扫到的遗留进程及其子进程，返回（停掉个数，腾出的 MB） */
    fun closeLeftovers(): Pair<Int, Long> {
        // Used memory is measured before a fresh scan(), so the sampling window falls inside the
        // freed figure. kids comes from a second snapshot taken after the scan.
        val (m0, a0) = status()
        val before = m0 - a0
        val now = scan()
        val kids = processes().groupBy { it.parent }
        var closed = 0
        // Children are killed in reverse snapshot order and the leftover itself last;
        // grandchildren are not followed. closed counts only successful terminations of the
        // leftover itself, so a leftover with two killed children adds 1.
        for ((pid, _) in now.leftovers) {
            // 先停子进程，最后停它本身
            for (p in (listOf(pid) + (kids[pid] ?: emptyList()).map { it.pid }).reversed()) {
                // Processes that cannot be opened with terminate access are skipped.
                val h = Kernel32.INSTANCE.OpenProcess(TERMINATE, false, p) ?: continue
                try { if (Kernel32.INSTANCE.TerminateProcess(h, 0) && p == pid) closed++ } finally {
                    Kernel32.INSTANCE.CloseHandle(h)
                }
            }
        }
        Thread.sleep(1000) // 等回收
        val (m1, a1) = status()
        // Clamped at 0, as in clean(), when used memory rose meanwhile.
        return closed to maxOf((before - (m1 - a1)) / MB, 0L)
    }

    /**
     * 计划任务执行的清理脚本：提权后清待机缓存，把结果写到 resultFile。
     */
    private val HELPER = """${'$'}ErrorActionPreference = 'Stop'
Add-Type -TypeDefinition @'
using System; using System.Runtime.InteropServices;
public static class LucasPurge {
  [StructLayout(LayoutKind.Sequential, Pack = 4)] struct TP { public int Count; public long Luid; public int Attr; }
  [DllImport("advapi32.dll", SetLastError = true)] static extern bool OpenProcessToken(IntPtr h, int a, out IntPtr t);
  [DllImport("advapi32.dll", SetLastError = true)] static extern bool LookupPrivilegeValue(string s, string n, out long l);
  [DllImport("advapi32.dll", SetLastError = true)] static extern bool AdjustTokenPrivileges(IntPtr t, bool d, ref TP n, int l, IntPtr p, IntPtr r);
  [DllImport("kernel32.dll")] static extern IntPtr GetCurrentProcess();
  [DllImport("ntdll.dll")] static extern int NtSetSystemInformation(int c, ref int i, int l);
  public static int Purge() {
    IntPtr t; OpenProcessToken(GetCurrentProcess(), 0x28, out t);
    long l; LookupPrivilegeValue(null, "SeProfileSingleProcessPrivilege", out l);
    TP tp = new TP { Count = 1, Luid = l, Attr = 2 };
    AdjustTokenPrivileges(t, false, ref tp, 0, IntPtr.Zero, IntPtr.Zero);
    int cmd = 4; return NtSetSystemInformation(80, ref cmd, 4);
  }
}
'@
${'$'}r = [LucasPurge]::Purge()
${'$'}out = Join-Path ${'$'}env:ProgramData 'LucasAI\standby-purge.txt'
New-Item -ItemType Directory -Force (Split-Path ${'$'}out) | Out-Null
Set-Content -Path ${'$'}out -Value ("{0} {1}" -f ${'$'}r, (Get-Date).ToString('o'))"""

    /** 装一次：经 UAC 提权建目录、写脚本，注册以最高权限运行的计划任务 */
    fun setupStandby(): Boolean = runCatching {
        // The helper is base64-encoded inside the setup script, so its quotes and here-strings
        // need no escaping. The setup script decodes it from UTF-8.
        val helper = File(helperDir, "purge-standby.ps1").absolutePath
        val helperB64 = Base64.getEncoder().encodeToString(HELPER.toByteArray(Charsets.UTF_8))
        val d = System.getenv("USERDOMAIN") ?: ""
        // The task runs as the current user, domain-qualified when USERDOMAIN is non-empty. Single
        // quotes are doubled for the PowerShell literal.
        val user: String = if (d.isEmpty()) System.getenv("USERNAME") else "$d\\" + System.getenv("USERNAME")
        val setup = """
${'$'}ErrorActionPreference = 'Stop'
New-Item -ItemType Directory -Force '${helperDir.absolutePath}' | Out-Null
[IO.File]::WriteAllText('$helper', [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('$helperB64')))
${'$'}a = New-ScheduledTaskAction -Execute 'powershell.exe' -Argument '-NoProfile -NonInteractive -WindowStyle Hidden -ExecutionPolicy Bypass -File "$helper"'
${'$'}p = New-ScheduledTaskPrincipal -UserId '${user.replace("'", "''")}' -LogonType Interactive -RunLevel Highest
Register-ScheduledTask -TaskName 'PurgeStandby' -TaskPath '\LucasAI\' -Action ${'$'}a -Principal ${'$'}p -Force | Out-Null
""".trimIndent()
        // -EncodedCommand expects base64 of UTF-16LE text, hence this charset.
        val raw = Base64.getEncoder().encodeToString(setup.toByteArray(Charsets.UTF_16LE))
        // The outer, unelevated PowerShell starts an elevated one with -Verb RunAs, waits, and
        // exits with its code. If Start-Process throws, for example when the prompt is declined,
        // it exits 1.
        val p = ProcessBuilder("powershell", "-NoProfile", "-Command",
            "try { \$p = Start-Process powershell -Verb RunAs -Wait -PassThru -WindowStyle Hidden -ArgumentList '-NoProfile','-EncodedCommand','$raw'; exit \$p.ExitCode } catch { exit 1 }")
            .redirectErrorStream(true).start()
        p.inputStream.readAllBytes()
        // Success also requires the task to be queryable afterwards.
        p.waitFor() == 0 && standbyReady()
    }.getOrDefault(false)

    /**
     * Fields follow the PROCESS_MEMORY_COUNTERS layout. SIZE_T takes the pointer width, so size()
     * depends on the JVM's bitness, which is why cb is set from size() at runtime.
     */
    @Structure.FieldOrder(
        "cb", "PageFaultCount", "PeakWorkingSetSize", "WorkingSetSize", "QuotaPeakPagedPoolUsage",
        "QuotaPagedPoolUsage", "QuotaPeakNonPagedPoolUsage", "QuotaNonPagedPoolUsage",
        "PagefileUsage", "PeakPagefileUsage",
    )
    class Counters : Structure() {
        @JvmField var cb: Int = 0
        @JvmField var PageFaultCount: Int = 0
        @JvmField var PeakWorkingSetSize = BaseTSD.SIZE_T()
        @JvmField var WorkingSetSize = BaseTSD.SIZE_T()
        @JvmField var QuotaPeakPagedPoolUsage = BaseTSD.SIZE_T()
        @JvmField var QuotaPagedPoolUsage = BaseTSD.SIZE_T()
        @JvmField var QuotaPeakNonPagedPoolUsage = BaseTSD.SIZE_T()
        @JvmField var QuotaNonPagedPoolUsage = BaseTSD.SIZE_T()
        @JvmField var PagefileUsage = BaseTSD.SIZE_T()
        @JvmField var PeakPagefileUsage = BaseTSD.SIZE_T()
    }
}
