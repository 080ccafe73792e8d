package com.syvilix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.zhEn
import java.io.File
import java.io.RandomAccessFile
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt

/**
 * Desktop voice: records the mic to a WAV file in [Voice.dir] through the Voice helpers.
 *
 * Silence protection runs on the peak of ALL captured audio (not live meters), so a
 * take that never heard anything is rejected.
 *
 * [mic] opens and starts the capture line; by default that is the system mic.
 */
class DesktopVoice(
    private val mic: (AudioFormat) -> TargetDataLine = { fmt ->
        AudioSystem.getTargetDataLine(fmt).apply { open(fmt); start() }
    },
) {
    var recording by mutableStateOf(false)
        private set
    /** When recording started (epoch ms), for the mm:ss timer. */
    var startedAt by mutableLongStateOf(0L)
        private set
    /** The cap was hit and we stopped writing, so the timer reads full, not long. */
    var full by mutableStateOf(false)
        private set

    @Volatile private var line: TargetDataLine? = null
    private var worker: Thread? = null
    private var file: File? = null
    @Volatile private var peakNow = 0     // peak since the last level() read
    @Volatile private var peakEver = 0    // peak of everything captured

    /** null when recording began (or was already running), or the reason the mic couldn't open. */
    fun start(): String? {
        // A second start while recording keeps the current take and reports success.
        if (recording) return null
        Voice.dir.mkdirs()
        Voice.sweep()
        val fmt = AudioFormat(44100f, 16, 1, true, false)
        val l = try {
            mic(fmt)
        } catch (e: Exception) {
            ErrorLog.write("voice record failed", e)
            return zhEn(
                "开不了麦克风：检查有没有接麦克风，和 Windows 设置 → 隐私 → 麦克风 有没有允许桌面应用",
                "Can't open the microphone: check that one is plugged in, and that Windows Settings → Privacy → Microphone allows desktop apps")
        }
        val out = File(Voice.dir, "voice_${System.currentTimeMillis()}.wav")
        line = l
        file = out
        // Meters and the cap flag are reset before recording is raised, so nothing from the last
        // take shows.
        peakNow = 0
        peakEver = 0
        full = false
        startedAt = System.currentTimeMillis()
        recording = true
        val job = Thread {
            try {
                RandomAccessFile(out, "rw").use { raf ->
                    raf.write(Voice.wavHeader(0))   // placeholder; fixed up once capture ends
                    val buf = ByteArray(4096)
                    var pcm = 0L
                    // The loop ends once stop() clears or replaces the line, so an older worker
                    // never keeps writing after a newer start() has begun.
                    while (line === l) {
                        val n = l.read(buf, 0, buf.size)
                        if (n <= 0) break
                        val p = Voice.peak(buf, n)
                        if (p > peakNow) peakNow = p
                        if (p > peakEver) peakEver = p
                        // 158,760,000 bytes is 44100 samples/s × 2 bytes × 1800 s, so at most 30
                        // minutes of audio. Past that, reads go on to drain the line and feed the
                        // meters, but nothing more is written.
                        if (pcm + n > 158_760_000L) { full = true; continue }  // stop at the cap, keep metering
                        raf.write(buf, 0, n)
                        pcm += n
                    }
                    // The header goes back in place with the real PCM length only after the loop
                    // ends. A take that throws first keeps the zero-length placeholder.
                    raf.seek(0)
                    raf.write(Voice.wavHeader(pcm))
                }
            } catch (e: Exception) {
                ErrorLog.write("voice record broke", e)
            }
        }.apply { isDaemon = true; name = "voice-record"; start() }
        worker = job
        return null
    }

    /** Live input level 0..1 for the meters, sqrt-scaled so quiet speech moves bars. */
    fun level(): Float {
        val p = peakNow
        // Reading resets the peak, so each call reports only the audio captured since the previous
        // one.
        peakNow = 0
        // The sample peak is scaled to 0..1 first. For example, a peak of 8192 is about 0.25,
        // which reads as 0.5.
        return sqrt((p / 32767f).coerceIn(0f, 1f))
    }

    /** The WAV to send, or why not (and the file is deleted). Always releases the mic.
     *  A stop below one second is a mistake, not a clip. Null when not recording. */
    fun stop(keep: Boolean): VoiceTake? {
        val l = line ?: return null
        val out = file
        val longEnough = System.currentTimeMillis() - startedAt >= 1000L
        // The line is cleared before it is closed, so the worker's identity check fails and its
        // blocking read returns.
        line = null
        recording = false
        runCatching { l.stop(); l.close() }
        // The join is bounded to three seconds so a stuck read cannot hang the caller, and the
        // header may not yet be rewritten when it returns.
        runCatching { worker?.join(3000) }
        worker = null
        file = null
        val blocked = when {
            !keep -> null
            // A file of 44 bytes or less holds nothing but the header.
            out == null || out.length() <= 44L -> zhEn(
                "没录到东西，请再录一次", "Nothing was recorded, please try again")
            !longEnough -> zhEn("太短了，至少说 1 秒", "Too short, speak for at least 1 second")
            // Only a take that was kept, has more than its 44-byte header, lasted a second and
            // heard a non-zero sample is returned with its file.
            peakEver != 0 -> return VoiceTake(out, null)
            else -> zhEn(
                "没录到声音：检查麦克风有没有静音，和 Windows 设置 → 隐私 → 麦克风 有没有允许桌面应用",
                "No sound recorded: check that the mic isn't muted, and that Windows Settings → Privacy → Microphone allows desktop apps")
        }
        out?.delete()   // a discarded or rejected take leaves no file behind
        return VoiceTake(null, blocked)
    }
}
