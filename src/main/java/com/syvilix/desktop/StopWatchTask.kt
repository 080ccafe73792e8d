package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The per-user scheduled task that runs the headless stop-watcher: it fires at logon and then repeats
 * every 15 minutes. The task definition is rebuilt from a string template and re-registered whenever the
 * registered one does not match what this build produces.
 *
 * Settings of note:
 *  - `MultipleInstancesPolicy = IgnoreNew` lets an interval fire only when the previous watcher has
 *    finished, so a watcher that never exits cannot accumulate copies
 *  - `RestartOnFailure` retries a launch that fails
 *  - battery settings (`DisallowStartIfOnBatteries`/`StopIfGoingOnBatteries` = false) keep the trigger
 *    running on battery
 *  - `AllowHardTerminate` and `ExecutionTimeLimit` `PT0S` let the watcher run without a time limit and be
 *    ended by [stopForUpdate]/[delete]
 *
 * Best-effort: Windows only, and every failure is logged to [ErrorLog].
 */
object StopWatchTask {
    /** Task name, derived from the brand directory. */
    val NAME = "${Brand.dir}_StopWatch"

    // JVM options for the watcher process: small heap and stack, serial GC.
    const val XMX = "96m"
    const val JAVA_OPTIONS =
        "-Xmx${XMX} -Xss512k -XX:+UseSerialGC -XX:TieredStopAtLevel=1 -XX:+ExitOnOutOfMemoryError"

    // Repetition interval of the time trigger.
    const val REPEAT = "PT15M"

    // StartBoundary of the time trigger; the logon trigger fires at logon regardless of this value.
    const val REPEAT_FROM = "2026-01-01T00:00:00"

    /** The exact watcher launch registered with the task (and compared on every [ensureAndRun]). */
    data class Launch(val exe: String, val args: List<String>, val workDir: String) {
        /**
         * Joins the arguments with spaces, quoting any that contain whitespace. For example
         * ["--stop-watch"] gives "--stop-watch". This exact string is written to the task and
         * later compared in upToDate.
         */
        val arguments: String get() = args.joinToString(" ", transform = ::quote)
        val commandLine: String get() = "${quote(exe)} $arguments"
    }

    /**
     * The working directory is the folder holding the executable. For example "C:\Apps\X\X.exe"
     * gives "C:\Apps\X". A path without a backslash gives back the whole string.
     */
    fun launch(appExe: String) = Launch(appExe, listOf("--stop-watch"), appExe.substringBeforeLast('\\'))

    /** Wraps an argument in double quotes when it contains a space or a tab. */
    private fun quote(s: String): String = if (s.any { it == ' ' || it == '\t' }) "\"$s\"" else s

    /**
     * The ampersand is replaced first, so the "&" inside the later replacements is not escaped a
     * second time.
     */
    private fun xml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /** What `/Query /XML` echoes as the task's user id: `DOMAIN\user`, or `MACHINE\user` for a local account. */
    fun currentUser(): String {
        // If USERDOMAIN is not set, the id is just the user name with no prefix.
        val domain = System.getenv("USERDOMAIN")?.let { "$it\\" } ?: ""
        return domain + (System.getenv("USERNAME") ?: System.getProperty("user.name"))
    }

    /** Full schtasks definition. The task has no end date; it is removed by [delete]. */
    fun taskXml(l: Launch, userId: String): String = """
        <?xml version="1.0" encoding="UTF-16"?>
        <Task version="1.3" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
          <RegistrationInfo>
            <Description>Lucas AI: stops an assistant's turn for a message deleted while the app is closed</Description>
          </RegistrationInfo>
          <Triggers>
            <LogonTrigger>
              <Enabled>true</Enabled>
              <UserId>${xml(userId)}</UserId>
            </LogonTrigger>
            <TimeTrigger>
              <Enabled>true</Enabled>
              <StartBoundary>$REPEAT_FROM</StartBoundary>
              <Repetition>
                <Interval>$REPEAT</Interval>
                <StopAtDurationEnd>false</StopAtDurationEnd>
              </Repetition>
            </TimeTrigger>
          </Triggers>
          <Principals>
            <Principal id="Author">
              <UserId>${xml(userId)}</UserId>
              <LogonType>InteractiveToken</LogonType>
              <RunLevel>LeastPrivilege</RunLevel>
            </Principal>
          </Principals>
          <Settings>
            <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
            <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
            <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
            <AllowHardTerminate>true</AllowHardTerminate>
            <StartWhenAvailable>true</StartWhenAvailable>
            <RunOnlyIfNetworkAvailable>false</RunOnlyIfNetworkAvailable>
            <IdleSettings>
              <StopOnIdleEnd>false</StopOnIdleEnd>
              <RestartOnIdle>false</RestartOnIdle>
            </IdleSettings>
            <AllowStartOnDemand>true</AllowStartOnDemand>
            <Enabled>true</Enabled>
            <Hidden>true</Hidden>
            <RunOnlyIfIdle>false</RunOnlyIfIdle>
            <WakeToRun>false</WakeToRun>
            <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
            <Priority>7</Priority>
            <RestartOnFailure>
              <Interval>PT1M</Interval>
              <Count>999</Count>
            </RestartOnFailure>
          </Settings>
          <Actions Context="Author">
            <Exec>
              <Command>${xml(l.exe)}</Command>
              <Arguments>${xml(l.arguments)}</Arguments>
              <WorkingDirectory>${xml(l.workDir)}</WorkingDirectory>
            </Exec>
          </Actions>
        </Task>
    """.trimIndent() + "\n"

    fun createArgs(xmlPath: String, replace: Boolean = true) =
        listOf("schtasks.exe", "/Create", "/TN", NAME, "/XML", xmlPath) + (if (replace) listOf("/F") else emptyList())
    fun queryArgs() = listOf("schtasks.exe", "/Query", "/TN", NAME, "/XML")
    fun runArgs() = listOf("schtasks.exe", "/Run", "/TN", NAME)
    /** `schtasks /End`: stops the running task instance. */
    fun endArgs() = listOf("schtasks.exe", "/End", "/TN", NAME)
    fun deleteArgs() = listOf("schtasks.exe", "/Delete", "/TN", NAME, "/F")

    /** True when the registered definition (the `/Query /XML` output) already has this build's command, arguments and repeat interval. */
    fun upToDate(existingXml: String?, want: Launch): Boolean {
        if (existingXml == null) return false
        // Compares the command with its surrounding quotes stripped, and escaped the same way the
        // template escapes it. The check ignores case because Windows paths do. A definition with
        // no Command element counts as out of date.
        val command = element(existingXml, "Command")?.removeSurrounding("\"") ?: return false
        // Only the TimeTrigger block is searched for the interval, so an Interval element
        // elsewhere (RestartOnFailure uses PT1M) cannot cause a false match.
        val repetition = element(existingXml, "TimeTrigger") ?: return false
        return command.equals(xml(want.exe), ignoreCase = true) &&
            element(existingXml, "Arguments") == xml(want.arguments) &&
            repetition.contains("<Interval>$REPEAT</Interval>")
    }

    private val onWindows get() = System.getProperty("os.name")?.startsWith("Windows") == true

    // Runs a command; result = exit code to combined stdout+stderr. A process still running after
    // waitSec is killed and reported as -1.
    private fun exec(cmd: List<String>, waitSec: Long = 30): Pair<Int, String> = try {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // Reads the output on a separate thread while waiting. If nothing read it, a child that
        // fills its pipe buffer would block and the call would always hit the timeout. The read
        // ends only when the process closes its output.
        var out = ""
        val reader = Thread { out = runCatching { p.inputStream.bufferedReader(Charsets.UTF_8).readText() }.getOrDefault("") }
            .apply { isDaemon = true; start() }
        // On timeout, the captured output is replaced with "timed out" and the code is -1, which
        // callers treat as a failure.
        if (!p.waitFor(waitSec, TimeUnit.SECONDS)) { p.destroyForcibly(); -1 to "timed out" }
        else { reader.join(); p.exitValue() to out.trim() }
    } catch (e: Exception) { -1 to (e.message ?: e.toString()) }

    /**
     * (Re)registers the watcher task for this build when missing or pointing at a different launcher or
     * command line, then runs it. Safe to call on every launch: the common case is one `/Query` plus a
     * `/Run`.
     */
    fun ensureAndRun(dir: File) {
        if (!onWindows) return
        // jpackage.app-path is the native launcher; without it there is nothing to register.
        val exe = System.getProperty("jpackage.app-path") ?: return
        // Passes the real exec so the core logic can be tested with a stub runner.
        ensureAndRun(dir, exe, currentUser(), ::exec)
    }

    /** Injectable core of [ensureAndRun]: [run] executes schtasks, [user] is the task's user id, and [dir] is where the temporary definition is staged. */
    internal fun ensureAndRun(dir: File, exe: String, user: String, run: (List<String>) -> Pair<Int, String>) {
        try {
            val want = launch(exe)
            val (q, existing) = run(queryArgs())
            // A disabled task is left alone even when it is out of date. Re-registering it would
            // turn it back on against the user's choice.
            if (q == 0 && disabled(existing)) return // user disabled the task: leave it
            if (!upToDate(existing.takeIf { q == 0 }, want)) {
                val xmlFile = File(dir, "stopwatch-task.xml")
                // Writes the byte order mark 0xFF 0xFE and then the UTF-16LE body, so the bytes
                // match the encoding named in the XML declaration.
                xmlFile.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) +
                    taskXml(want, user).toByteArray(Charsets.UTF_16LE)) // UTF-16LE with byte order mark, matching the declared encoding
                // Sends /F only when the query found an existing task. For a first registration, q
                // is not 0 and no /F is passed.
                val (c, out) = run(createArgs(xmlFile.absolutePath, replace = q == 0))
                // The staged file is removed whether /Create succeeded or not. It is only needed
                // while schtasks reads it.
                xmlFile.delete()
                if (c != 0) { ErrorLog.write("stop-watch task: create failed ($c): $out"); return }
            }
            // /Run starts the task's action; a running instance makes it a no-op under IgnoreNew.
            val (c, out) = run(runArgs())
            if (c != 0) ErrorLog.write("stop-watch task: run failed ($c): $out")
        } catch (e: Exception) {
            ErrorLog.write("stop-watch task: failed", e)
        }
    }

    /**
     * True if a registered definition's `<Settings>` block has `<Enabled>false</Enabled>` — the user
     * turned the task off in Task Scheduler. Anything that does not parse counts as "not disabled".
     */
    fun disabled(existingXml: String?): Boolean =
        existingXml != null && "<Settings>(.*?)</Settings>".toRegex(RegexOption.DOT_MATCHES_ALL)
            .find(existingXml)?.groupValues?.get(1)
            ?.contains("""<Enabled>\s*false\s*</Enabled>""".toRegex()) == true

    /** Stops the watcher and removes the task. */
    fun delete(dir: File) {
        if (!onWindows) return
        stopForUpdate(dir)
        // Deletes only after stopForUpdate, so the running watcher is ended before its task
        // disappears.
        val (c, out) = exec(deleteArgs())
        if (c != 0) ErrorLog.write("stop-watch task: delete failed ($c): $out")
    }

    /**
     * Ends the running watcher before the install files are overwritten: the task instance via `/End`,
     * then the process holding [StopWatchLock] (unless that is this process), and that watcher's parent
     * too when it is the app launcher and not one of this process's ancestors.
     */
    fun stopForUpdate(dir: File) {
        if (!onWindows) return
        // The exit code of /End is ignored. A task with no running instance is the normal case
        // here.
        exec(endArgs(), waitSec = 15)
        // If no process holds the lock, there is no watcher to end.
        if (!StopWatchLock.held(dir)) return
        val pid = StopWatchLock.pid(dir) ?: return
        // Exits early when this process is itself the watcher, so an update run from the watcher
        // never kills itself.
        if (pid == ProcessHandle.current().pid()) return // this process is the watcher
        val watcher = ProcessHandle.of(pid).orElse(null) ?: return
        // The parent is captured before the watcher is ended, because once the child exits its
        // parent link may no longer be available.
        val launcher = watcher.parent().orElse(null)?.takeIf(::isLauncher)
        end(watcher)
        launcher?.let(::end)
    }

    /** True when [p] runs the brand's launcher executable and is not an ancestor of (or) this process. */
    private fun isLauncher(p: ProcessHandle): Boolean {
        // Matches on the file name only, for example "Brand.exe" from "C:\Apps\Brand\Brand.exe",
        // ignoring case. If the command is unknown, the process is not treated as the launcher.
        val exe = p.info().command().orElse(null)?.substringAfterLast('\\') ?: return false
        if (!exe.equals("${Brand.name}.exe", ignoreCase = true)) return false
        // Never end a process in this process's own ancestry.
        var mine: ProcessHandle? = ProcessHandle.current()
        // Walks from this process up to the root. The pid p is rejected if it matches this process
        // or any ancestor, so the updater's own launcher chain is never ended.
        while (mine != null) { if (mine.pid() == p.pid()) return false; mine = mine.parent().orElse(null) }
        return true
    }

    private fun end(p: ProcessHandle) {
        if (!p.isAlive) return
        // Asks the process to exit normally first. The force kill below is used only if it is
        // still alive after 3 seconds.
        p.destroy()
        // A timeout or interruption while waiting is swallowed. Whether the process is still alive
        // decides what happens next.
        runCatching { p.onExit().get(3, TimeUnit.SECONDS) }
        if (p.isAlive) { p.destroyForcibly(); runCatching { p.onExit().get(3, TimeUnit.SECONDS) } }
    }

    /**
     * Matches only the first occurrence of the tag, and the match is not greedy. Tags that carry
     * attributes are not matched.
     */
    private fun element(existingXml: String, tag: String): String? =
        Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL)
            .find(existingXml)?.groupValues?.get(1)?.trim()
}
