package com.syvilix.desktop

import java.io.File
import org.json.JSONObject

/** Rolls a newly installed version back to the .msi it replaced. A pending marker records
 *  which version an install came from; when a rollback applies, a detached PowerShell
 *  script uninstalls the new msi, reinstalls the kept previous one and relaunches the app.
 *  A "rolled back" marker records which version was left and which was restored. */
object Rollback {
    private fun dir(data: File) = File(data, "update")
    private fun keepDir(data: File) = File(dir(data), "keep")
    private fun pendingFile(data: File) = File(dir(data), "pending.json")
    private fun backFile(data: File) = File(dir(data), "rolled-back.json")
    private fun msiOf(folder: File, version: String) = File(folder, "LucasAI-Windows-$version.msi")

    data class Pending(val from: String, val to: String, val auto: Boolean)

    /** Mark that `to` just became the running build (replacing `from`), so that we know
     *  which version to fall back to. */
    fun markPending(data: File, from: String, to: String, auto: Boolean) {
        dir(data).mkdirs()
        pendingFile(data).writeText(JSONObject().put("from", from).put("to", to).put("auto", auto).toString())
    }

    /**
     * A missing or malformed marker yields null.
     */
    fun pending(data: File): Pending? = runCatching {
        val o = JSONObject(pendingFile(data).readText())
        Pending(o.getString("from"), o.getString("to"), o.optBoolean("auto"))
    }.getOrNull()

    /** Keep the msi of `version` for later rollbacks and clear the pending marker. Replaces
     *  any previously kept copy so only the latest kept build remains. */
    fun keep(data: File, version: String) {
        val msi = msiOf(dir(data), version)
        if (msi.exists()) {
            val k = keepDir(data).apply { mkdirs() }
            // Empties the keep folder first, so only one kept msi is ever left.
            k.listFiles()?.forEach { it.delete() }
            msi.copyTo(msiOf(k, version), overwrite = true)
        }
        pendingFile(data).delete()
    }

    /** The (bad, back) versions of the last rollback, or null if none; cleared once read. */
    fun rolledBack(data: File): Pair<String, String>? = runCatching {
        val f = backFile(data)
        val o = JSONObject(f.readText())
        // The file is deleted before its keys are read, so a marker missing "bad" or "back" is
        // still removed and yields null.
        f.delete()
        o.getString("bad") to o.getString("back")
    }.getOrNull()

    /** The version to fall back to from `running`, or null if no rollback applies.
     *
     *  A rollback needs ALL of:
     *   - a pending marker recording the install that produced `running`;
     *   - that pending.from isn't `running` (a same-version re-run must NOT reinstall);
     *   - the clean msi kept for it and the failed msi on disk (else nothing to restore). */
    fun target(p: Pending?, running: String, kept: Set<String>, haveNew: Boolean): String? {
        // The marker must describe the install that produced the running build; from != running
        // keeps a same-version re-run from reinstalling itself.
        val pending = p?.takeIf { it.to == running && it.from != running && it.from in kept }
        return if (pending != null && haveNew) pending.from else null
    }

    /** Roll back when a rollback applies to the running version. Returns the version being
     *  restored (after writing the rolled-back marker and clearing pending), or null when no
     *  rollback applies. On roll-back, ends the scheduled task, reinstalls the kept msi and
     *  relaunches the app. */
    fun tryRollback(data: File, running: String): String? {
        val p = pending(data)
        val kept = keepDir(data).listFiles()
            ?.mapNotNull { f -> f.name.removePrefix("LucasAI-Windows-").removeSuffix(".msi").takeIf { it != f.name } }
            ?.toSet() ?: emptySet()
        val bad = msiOf(dir(data), running)
        val back = target(p, running, kept, bad.exists()) ?: return null
        // The rolled-back marker is written and pending cleared before the script starts, so the
        // relaunched app never takes this rollback path again.
        backFile(data).writeText(JSONObject().put("bad", running).put("back", back).toString())
        pendingFile(data).delete()

        val exe = System.getProperty("jpackage.app-path")
        // Any failure is ignored, since the script also ends the scheduled task.
        runCatching { StopWatchTask.stopForUpdate(data) }
        val old = msiOf(keepDir(data), back)
        val script = File(dir(data), "rollback.ps1").apply {
            // A UTF-8 BOM leads the script: without one Windows PowerShell reads it in the ANSI
            // code page and garbles non-ASCII msi paths.
            writeText("\uFEFF" + buildString {
                appendLine("Start-Sleep -Seconds 2")
                appendLine("schtasks.exe /End /TN ${StopWatchTask.NAME} 2>&1 | Out-Null")
                // The path is wrapped in double quotes inside the single-quoted literal, so
                // msiexec gets it as one argument even with spaces.
                appendLine("Start-Process msiexec.exe -ArgumentList @('/x', ${psq("\"${bad.absolutePath}\"")}, '/qn', '/norestart') -Wait")
                appendLine("Start-Process msiexec.exe -ArgumentList @('/i', ${psq("\"${old.absolutePath}\"")}, '/qn', '/norestart') -Wait")
                // Relaunch happens only when jpackage.app-path is set.
                if (exe != null) appendLine("Start-Process -FilePath ${psq(exe)}")
            }, Charsets.UTF_8)
        }
        // Started and not waited on; the script goes on doing the uninstall and reinstall by
        // itself.
        ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden", "-File", script.absolutePath).start()
        return back
    }

    /** Single-quoted PowerShell literal. */
    private fun psq(s: String) = "'" + s.replace("'", "''") + "'"
}
