/*
 * Plays an alert sound on a fresh daemon thread per call, with "silent" doing nothing. "shadow" is
 * extracted to a file under dataDir, "chime" maps to no file, and any other choice is taken as a
 * wav path. A file is first played through PowerShell's SoundPlayer on Windows; on failure or when
 * there is no file, Java Sound plays it instead. Each outcome, including exceptions (also sent to
 * ErrorLog), is written as a timestamped line into last.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.exp
import kotlin.math.sin

/**
 * 提示音：先交给 Windows 系统播放器播；播不了就回退 Java 播。
 * chime 是合成音，没有文件，只走 Java。
 */
object Sounds {
    /**
     * Volatile because the playback threads write it while other threads read it.
     */
    @Volatile var last = "还没响过"
        private set

    fun play(choice: String) {
        if (choice == "silent") return
        // Calls are not serialized, so sounds can overlap; daemon threads do not keep the JVM
        // alive.
        Thread {
            val t = SimpleDateFormat("HH:mm:ss").format(Date())
            try {
                val wav = when (choice) {
                    "chime", "shadow" -> builtIn(choice)
                    else -> File(choice)   // 用户 wav：走系统播放器
                }
                val ok = wav != null && windows(wav)
                if (ok) {
                    last = "$t $choice · Windows 播放器 OK"
                } else {
                    when (choice) {
                        "chime" -> chime()
                        "shadow" -> resource("/sounds/shadow_clone.wav")
                        else -> wav(File(choice))   // Java 兜底
                    }
                    last = "$t $choice · Java 播放（Windows 播放器不行）"
                }
            } catch (e: Exception) {
                last = "$t $choice · 失败：${e.message}"
                ErrorLog.write("sound failed", e)
            }
        }.apply { isDaemon = true }.start()
    }

    /** 内置的只把 shadow 落盘（系统播放器要真文件）；chime 是合成的 Java 直接播。 */
    private fun builtIn(choice: String): File? {
        if (choice != "shadow") return null
        val f = File(dataDir, "sounds/shadow_clone.wav")
        // A non-empty extracted copy is reused; an empty one is rewritten.
        if (f.isFile && f.length() > 0) return f
        val data = Sounds::class.java.getResourceAsStream("/sounds/shadow_clone.wav")?.use { it.readBytes() } ?: return null
        f.parentFile.mkdirs()
        f.writeBytes(data)
        return f
    }

    private fun windows(f: File): Boolean {
        if (!System.getProperty("os.name", "").startsWith("Windows") || !f.isFile) return false
        // Doubling quotes escapes them inside a PowerShell single-quoted literal: it's.wav becomes
        // 'it''s.wav'.
        val safe = f.absolutePath.replace("'", "''")
        val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
            "-Command", "(New-Object Media.SoundPlayer '$safe').PlaySync()")
            .redirectErrorStream(true).start()
        // Reading output to its end before waiting keeps a full pipe from stalling the process.
        p.inputStream.use { it.readBytes() }
        // PlaySync blocks until the sound ends; 15 s is the cap.
        if (!p.waitFor(15, TimeUnit.SECONDS)) { p.destroy(); return false }
        return p.exitValue() == 0
    }

    private fun chime() {
        // 两个音符（带一点二次泛音），指数衰减
        val sr = 44100f
        val notes = listOf(987.8 to 0.12, 1318.5 to 0.35)   // freq, dur
        var pcm = ByteArrayOutputStream()
        for ((freq, dur) in notes) {
            // E.g. 0.12 s × 44100 gives 5292 samples; t restarts at 0 for each note.
            val n = (sr * dur).toInt()
            for (i in 0 until n) {
                val t = i / sr
                // Exponential decay times a linear fade-in over the first 200 samples.
                val env = exp(-t * 9.0) * minOf(1.0, i / 200.0)
                // Peak amplitude stays below (1 + 0.3) × 0.35 = 0.455 of full scale.
                val v = (sin(2 * Math.PI * freq * t) + 0.3 * sin(4 * Math.PI * freq * t)) * env * 0.35
                val s = (v * 32767).toInt().coerceIn(-32768, 32767)
                // Low byte first, matching the little-endian format below.
                pcm.write(s and 0xFF); pcm.write((s shr 8) and 0xFF)
            }
        }
        val fmt = AudioFormat(sr, 16, 1, true, false)
        AudioSystem.getSourceDataLine(fmt).use { line ->
            line.open(fmt); line.start()
            val data = pcm.toByteArray()
            line.write(data, 0, data.size)
            // Drain waits for playback to finish before use closes the line.
            line.drain()
        }
    }

    private fun resource(path: String) {
        // A missing resource returns silently, yet last still reports Java playback.
        val data = Sounds::class.java.getResourceAsStream(path)?.use { it.readBytes() } ?: return
        val clip = AudioSystem.getClip()
        AudioSystem.getAudioInputStream(data.inputStream()).use { clip.open(it) }
        clip.start()
        // Clip.start returns at once; sleeping the clip length plus 100 ms (2,000,000 µs gives
        // 2100 ms) lets it finish before close.
        Thread.sleep(clip.microsecondLength / 1000 + 100)
        clip.close()
    }

    private fun wav(f: File) {
        val clip = AudioSystem.getClip()
        // Unsupported formats throw here and are recorded by play's catch.
        AudioSystem.getAudioInputStream(f).use { clip.open(it) }
        clip.start()
        Thread.sleep(clip.microsecondLength / 1000 + 100)
        clip.close()
    }
}
