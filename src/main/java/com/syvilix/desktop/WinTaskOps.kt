/*
 * Lists the tasks in the Windows root scheduled-task folder by running a PowerShell script that
 * prints compact JSON, keeps the ones WinTasks.shown accepts, and turns each into a WinTasks.Task
 * sorted by lowercase name. act() calls read() again to confirm the name exists before it builds a
 * pause, resume or delete command, and a delete exports the task to an XML file first. All
 * PowerShell goes through the ps function, and a null result from it counts as failure. The titles
 * file and the wake-script reader can also be replaced.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.WinTasks
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** 读 + 操作 windows 计划任务（根路径 '\'）。
 *  read() 返 null = 没拿到任务清单；act() 任一步失败都报成没做成，绝不报成成功。
 *  powershell 与各读取面都是可替换的缝。删除前先把任务导出成 XML 备份。 */
class WinTaskOps(
    /** 删前导出 XML 的目录。 */
    private val backupDir: File = File(System.getProperty("user.home"), ".buzz/tools/health/deleted_tasks"),
    /** powershell 缝：默认 [powershell]；测试可塞 fake 返 JSON */
    private val ps: (String, Long, StringBuilder?) -> String? = ::powershell,
    /** 任务别名清单 JSON 的读取面：默认读 ~/.buzz/tools/wintask_titles.json，读不到 = null */
    private val readTitles: () -> String? = {
        runCatching {
            File(System.getProperty("user.home"), ".buzz/tools/wintask_titles.json").readText()
        }.getOrNull()
    },
    /** 按路径读唤醒脚本内容：默认读本机文件，读不到 = null */
    private val readJob: (String) -> String? = { p -> runCatching { File(p).readText() }.getOrNull() },
) {

    fun read(): List<WinTasks.Task>? {
        // Run times in year 2000 or earlier become 0. Triggers are flattened to
        // class|start|days|weekdays|repeat strings joined by ';', which scheduleText then reads.
        // SilentlyContinue keeps one failing task from stopping the whole listing.
        val script = "\$ErrorActionPreference = 'SilentlyContinue'\n" +
            "Get-ScheduledTask -TaskPath '\\' | ForEach-Object {\n" +
            "  \$i = Get-ScheduledTaskInfo -InputObject \$_\n" +
            "  function T(\$d) { if (\$d -and \$d.Year -gt 2000) { [int64](([DateTimeOffset]\$d).ToUnixTimeSeconds()) } else { 0 } }\n" +
            "  \$trigs = (\$_.Triggers | ForEach-Object { \$_.CimClass.CimClassName + '|' + \$_.StartBoundary + '|' + \$_.DaysInterval + '|' + \$_.DaysOfWeek + '|' + \$_.Repetition.Interval }) -join ';'\n" +
            "  [pscustomobject]@{ name = \$_.TaskName; state = [string]\$_.State; author = [string]\$_.Author; what = [string]\$_.Description;\n" +
            "    args = [string]\$_.Actions[0].Arguments; trigs = \$trigs;\n" +
            "    next = (T \$i.NextRunTime); last = (T \$i.LastRunTime); result = [int64]\$i.LastTaskResult }\n" +
            "} | ConvertTo-Json -Compress"
        // No error buffer is passed, so a failed listing gives no message, only null.
        val raw = ps(script, 60, null) ?: return null // null=没拿到任务清单
        // Blank output means there are no tasks, so the result is an empty list rather than null.
        val arr = when {
            raw.isBlank() -> JSONArray()
            raw.trim().startsWith("[") -> JSONArray(raw) // ConvertTo-Json 单元素展不出数组，统一补成数组
            else -> JSONArray().put(JSONObject(raw))
        }
        val titles = WinTasks.titles(readTitles())
        // optJSONObject drops entries that are not objects. Missing fields fall back to "" or 0
        // through optString and optLong.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { t -> WinTasks.shown(t.optString("name"), t.optString("author")) }
            .map { t ->
                val wj = WinTasks.wakeJob(t.optString("args"), readJob)
                WinTasks.Task(
                    t.optString("name"), t.optString("state"),
                    t.optLong("next"), t.optLong("last"),
                    t.optLong("result"), t.optString("what"),
                    wj?.first ?: "",
                    // 唤醒脚本没给出名字时，退回手写别名
                    (wj?.second ?: "").ifBlank { titles[t.optString("name")] ?: "" },
                    WinTasks.scheduleText(t.optString("trigs")),
                    WinTasks.wakeText(t.optString("args"), readJob) ?: "",
                )
            }.sortedBy { it.name.lowercase() }
    }

    // Seconds since the epoch, the same unit as next and last in the task list.
    private fun now() = System.currentTimeMillis() / 1000

    /** 操作真实电脑任务：pause/resume/delete。delete 先把 XML 导到 backupDir 再删（可逆）。
     *  powershell 失败=没做成（ok=false），绝不报成成功。 */
    fun act(action: String, name: String): WinTasks.Done = try {
        // The name must match exactly. If read() fails and returns null, that is also reported as
        // the task not being there.
        if (!WinTasks.SAFE_NAME.matches(name) || read()?.any { it.name == name } != true)
            WinTasks.Done(now(), action, name, false, "电脑上没有这个排程")
        else {
            // Single quotes are doubled so the name stays one PowerShell literal, for example
            // O'Neil becomes 'O''Neil'.
            val q = "'" + name.replace("'", "''") + "'"
            // For an unsupported action, return leaves act() straight away, before any PowerShell
            // runs.
            val cmd = when (action) {
                "pause" -> "Disable-ScheduledTask -TaskPath '\\' -TaskName $q -ErrorAction Stop | Out-Null"
                "resume" -> "Enable-ScheduledTask -TaskPath '\\' -TaskName $q -ErrorAction Stop | Out-Null"
                "delete" -> run {
                    backupDir.mkdirs()
                    val stamp = LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
                    // Spaces in the name become underscores in the backup file name, and the
                    // second-resolution stamp is added, for example My Task becomes
                    // My_Task_<stamp>.xml.
                    val xml = File(backupDir, "${name.replace(' ', '_')}_$stamp.xml")
                    // 先导出 XML 备份，再删任务
                    "Export-ScheduledTask -TaskPath '\\' -TaskName $q -ErrorAction Stop | " +
                        "Out-File -Encoding unicode '${xml.absolutePath.replace("'", "''")}'; " +
                        "Unregister-ScheduledTask -TaskPath '\\' -TaskName $q -Confirm:\$false -ErrorAction Stop"
                }
                else -> return WinTasks.Done(now(), action, name, false, "不支持")
            }
            val err = StringBuilder()
            val okCmd = ps(cmd, 30, err) != null // null=命令本身没跑成
            val msg = when {
                // Only the first non-blank line of the captured error is shown, cut to 120
                // characters, and it can be empty.
                !okCmd -> "没做成：" + err.toString().lines().firstOrNull { it.isNotBlank() }.orEmpty().take(120)
                action == "pause" -> "已停用"
                action == "resume" -> "已恢复"
                else -> "已删除（备份在 tools\\health\\deleted_tasks）"
            }
            WinTasks.Done(now(), action, name, okCmd, msg)
        }
    } catch (t: Throwable) {
        // Any exception, including one from read(), becomes a failed Done that carries the
        // exception's message.
        WinTasks.Done(now(), action, name, false, t.message ?: "失败")
    }
}
