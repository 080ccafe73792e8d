package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.OneDriveShare
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.sha256
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import kotlin.system.exitProcess

/**
 * Looks in the shared update folder for a newer Windows release, downloads
 * the MSI, verifies its SHA-256, installs it through a detached PowerShell
 * script and relaunches the app.
 */
class DesktopUpdater(private val app: DesktopApp) {
    val state = MutableStateFlow<State>(State.Idle)
    private val share get() = OneDriveShare(
        app.http,
        if (Brand.kage) zhEn("更新服务器", "update server") else "OneDrive",
    )

    var link: String
        get() = when {
            Brand.test -> ""
            Brand.kage -> OneDriveShare.kageFolder(System.getenv("KAGE_TEST_UPDATE_FOLDER"))
            else -> app.prefs.string("update_link").orEmpty()
        }
        set(v) { app.prefs.put("update_link", v.trim().ifBlank { null }) }

    var auto: Boolean
        get() = app.prefs.bool("update_auto", true)
        set(v) { app.prefs.put("update_auto", v) }

    /** Version that was rolled back after it failed to start; it is not offered again. */
    private val bad: String? get() = app.prefs.string("update_bad_version")

    /**
     * Startup verdict: reports an automatic rollback, or confirms the pending
     * update now that this build has started.
     */
    fun confirmStarted(): String? = try {
        Rollback.rolledBack(dataDir)?.let { (bad, to) ->
            app.prefs.put("update_bad_version", bad)
            zhEn(
                "新版 $bad 在这台电脑打不开，已经自动装回 $to。之后不会再装 $bad，等下一版。",
                "New version $bad won't open on this PC, so $to was put back automatically. $bad won't be installed again; waiting for the next version.",
            )
        } ?: Rollback.pending(dataDir)?.let { pending ->
            Rollback.keep(dataDir, "1.1.182")
            if (pending.to == "1.1.182" && pending.auto) zhEn(
                "已经自动更新到 1.1.182",
                "Updated automatically to 1.1.182",
            ) else null
        }
    } catch (_: Throwable) {
        null
    }

    /** Auto-update: check every 30 minutes, install only when the app is idle. */
    suspend fun autoLoop(idle: () -> Boolean, hidden: () -> Boolean) {
        while (true) {
            delay(AUTO_EVERY_MS)
            if (!auto) continue
            check(force = false)
            (state.value as? State.Available)?.let { if (idle()) install(it.release, quiet = true, startHidden = hidden()) }
        }
    }

    suspend fun check(force: Boolean = false) = withContext(Dispatchers.IO) {
        if (link.isBlank()) return@withContext
        val last = app.prefs.long("update_checked")
        if (!force && System.currentTimeMillis() - last < CHECK_EVERY_MS &&
            state.value !is State.Failed
        ) return@withContext
        state.value = State.Checking
        try {
            val folder = share
            val manifestFile = folder.files(link, Brand.kage).invoke(MANIFEST)
                ?: throw IllegalStateException(zhEn(
                    "文件夹里没有 $MANIFEST",
                    "No $MANIFEST in the folder"))
            val release = parse(String(share.get(manifestFile), Charsets.UTF_8))
            app.prefs.put("update_checked", System.currentTimeMillis())
            state.value = if (newer(release.versionName, "1.1.182") &&
                // Skip a version that was already rolled back
                release.versionName != bad
            ) State.Available(release) else State.UpToDate
        } catch (e: Exception) {
            ErrorLog.write("update check failed", e)
            state.value = State.Failed(e.message ?: zhEn("检查失败", "Check failed"))
        }
    }

    /**
     * Download, verify, arm the Windows installer, then stop the running app.
     * Any failure is stored in state.
     */
    suspend fun install(release: WinRelease, quiet: Boolean = false, startHidden: Boolean = false) =
        withContext(Dispatchers.IO) {
        try {
            state.value = State.Downloading(0)
            val folder = share
            val installer = folder.files(link, Brand.kage).invoke(release.msi)
                ?: throw IllegalStateException(zhEn(
                    "文件夹里没有 ${release.msi}",
                    "No ${release.msi} in the folder"))
            val dir = File(dataDir, "update").apply { mkdirs() }
            // Clear out earlier downloads.
            dir.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
            val local = File(dir, "LucasAI-Windows-${release.versionName}.msi")
            share.download(installer, local) { n -> state.value = State.Downloading(n) }
            val got = Hex.encode(sha256(local.readBytes()))
            if (!got.equals(release.sha256, ignoreCase = true))
                throw IllegalStateException(zhEn(
                    "文件校验不通过，已丢弃（可能下载不完整）",
                    "File check failed, discarded (the download may be incomplete)"))
            state.value = State.Installing
            // Record intent before the process exits.
            Rollback.markPending(dataDir, "1.1.182", release.versionName, quiet)
            StopWatchTask.stopForUpdate(dataDir)
            runInstaller(dir, local, quiet, startHidden)
            // Give PowerShell a moment to start, then quit so the MSI can
            // replace the running app.
            kotlinx.coroutines.delay(800)
            exitProcess(0)
        } catch (e: Exception) {
            ErrorLog.write("update install failed", e)
            state.value = State.Failed(e.message ?: zhEn("更新失败", "Update failed"))
        }
    }

    /**
     * Writes a PowerShell script that waits briefly, stops the watch task,
     * runs msiexec on the downloaded MSI and relaunches the app, then starts
     * it in a hidden PowerShell window.
     */
    private fun runInstaller(dir: File, msi: File, quiet: Boolean, startHidden: Boolean) {
        val exe = System.getProperty("jpackage.app-path")
        val script = File(dir, "install.ps1")
        // A UTF-8 BOM leads the script: without one Windows PowerShell reads it in the ANSI code
        // page and garbles a non-ASCII msi path.
        script.writeText("\uFEFF" + buildString {
            appendLine("Start-Sleep -Seconds 2")
            // Stop the watch task before installing.
            appendLine("schtasks.exe /End /TN ${StopWatchTask.NAME} 2>&1 | Out-Null")
            appendLine("Start-Process msiexec.exe -ArgumentList @('/i', ${psQuote("\"${msi.absolutePath}\"")}, '${if (quiet) "/qn" else "/passive"}', '/norestart') -Wait")
            if (exe != null) {
                // Relaunch the app after the install, in the tray if asked.
                appendLine("Start-Process -FilePath ${psQuote(exe)}${if (startHidden) " -ArgumentList '--tray'" else ""}")
            }
        }, Charsets.UTF_8)
        ProcessBuilder(
            "powershell.exe", "-NoProfile",
            "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
            "-File", script.absolutePath,
        ).start()
    }

    private fun psQuote(s: String) = "'" + s.replace("'", "''") + "'"

    sealed class State {
        data object Idle : State()
        data object Checking : State()
        data object UpToDate : State()
        data class Available(val release: WinRelease) : State()
        data class Downloading(val percent: Int) : State()
        data object Installing : State()
        /** Short failure message; the full error goes to ErrorLog. */
        data class Failed(val why: String) : State()
    }

    companion object {
        const val MANIFEST = "latest-windows.json"
        /** Minimum time between unforced update checks. */
        private const val CHECK_EVERY_MS = 60 * 60_000L
        // Interval of the auto-update loop.
        private const val AUTO_EVERY_MS = 30 * 60_000L

        fun parse(json: String): WinRelease = JSONObject(json).run {
            WinRelease(
                versionName = getString("versionName"),
                msi = optString("msi", "LucasAI-Windows.msi"),
                sha256 = getString("sha256"),
                notes = optString("notes"),
            )
        }

        /**
         * Dotted-number compare, so 1.1.9 < 1.1.10.
         */
        fun newer(a: String, b: String): Boolean {
            val r = a.split('.').map { it.toIntOrNull() ?: 0 }
            val l = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(r.size, l.size)) {
                val d = (r.getOrElse(i) { 0 }) - (l.getOrElse(i) { 0 })
                if (d != 0) return d > 0
            }
            return false
        }
    }
}
