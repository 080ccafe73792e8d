package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.ptr.PointerByReference
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thumbnail frames for videos, pulled from a local file via the Windows
 * Shell. [frame] downloads the video, caches the frame as a PNG under the
 * data directory, and every failure - non-Windows, a format the Shell
 * can't read, a failed download - returns null.
 */
object VideoFrames {

    private const val EDGE = 640
    private const val IID_IMAGE_FACTORY = "{bcc18b79-ba16-442f-80c4-8a59c30c463b}"

    /** file:// URI of a cached frame PNG, null when one can't be produced. */
    suspend fun frame(app: DesktopApp, url: String): String? = withContext(Dispatchers.IO) {
        val dir = File(dataDir, "video_frames").apply { mkdirs() }
        // The first 24 hex characters (96 bits) of the URL's SHA-256 name both the cached PNG and
        // the temporary video.
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        val png = File(dir, "$key.png")
        // A zero-length PNG counts as missing, so an empty file left by a failed write is redone
        // on the next call.
        if (png.length() > 0) return@withContext png.toURI().toString()
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return@withContext null
        val video = File(dir, "$key.mp4")
        try {
            app.blossom.download(app.mediaHttp, url, video)
            // The Shell is an STA thing: the frame needs its own thread
            // with its own COM init.
            val image = onSta { thumbnail(video.absolutePath) } ?: return@withContext null
            ImageIO.write(image, "png", png)
            png.toURI().toString()
        } catch (e: Exception) {
            ErrorLog.write("video frame failed", e)
            null
        } finally {
            // The downloaded video is removed on every path; only the PNG is kept.
            video.delete()
        }
    }

    /** Run [block] on its own STA thread and hand back its result. */
    private fun <T> onSta(block: () -> T?): T? {
        val out = CompletableFuture<T?>()
        Thread({
            // The apartment is set before any Shell call on this thread and uninitialized after
            // the block returns or throws.
            Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED)
            try {
                out.complete(block())
            } catch (t: Throwable) {
                out.completeExceptionally(t)
            } finally {
                Ole32.INSTANCE.CoUninitialize()
            }
        }, "video-frame").apply { isDaemon = true }.start()
        // Blocks the caller until the STA thread finishes; an exception from the block comes back
        // wrapped in ExecutionException.
        return out.get()
    }

    /** Thumbnail of a local video file; the caller decides where it runs. */
    internal fun thumbnailOf(file: File): BufferedImage? =
        // Off Windows there is no Shell, and onSta's CoInitializeEx would fail outside its try and leave the caller waiting.
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) null else onSta { thumbnail(file.absolutePath) }

    /**
     * IShellItemImageFactory::GetImage: item from parsing name, 640x640,
     * flags 0x09 (SIIGBF_BIGGERSIZEOK | SIIGBF_THUMBNAILONLY - no icon fallback).
     */
    private fun thumbnail(path: String): BufferedImage? {
        // A failed bind leaves the out-pointer null, so the methods below
        // never run against a dangling vtable.
        val iid = Guid.GUID.fromString(IID_IMAGE_FACTORY).also { it.write() }
        val out = PointerByReference()
        if (NativeLibrary.getInstance("shell32").getFunction("SHCreateItemFromParsingName")
                .invokeInt(arrayOf(WString(path), null, iid.pointer, out)) != 0
        ) return null
        val item = out.value ?: return null
        try {
            val hbm = PointerByReference()
            // IShellItemImageFactory::GetImage takes a SIZE by value, packed into one 64-bit
            // argument with cy in the high half and cx in the low half; 640 and 640 give
            // 0x0000028000000280.
            val size = (EDGE.toLong() shl 32) or EDGE.toLong()
            // GetImage, vtable slot 3.
            val hr = thumbnailMethod(item.getPointer(0), 3)
                .invokeInt(arrayOf(item, size, 0x09, hbm))
            // A success code still needs a bitmap handle before it is converted.
            if (hr != 0 || hbm.value == null) return null
            return toImage(WinDef.HBITMAP(hbm.value))
        } finally {
            // Release, vtable slot 2.
            Function.getFunction(item.getPointer(0).getPointer(2L * Native.POINTER_SIZE))
                .invokeInt(arrayOf(item))
        }
    }

    /** Read a 32-bit BGRA DIB out of the hbitmap and delete it. */
    private fun toImage(hbm: WinDef.HBITMAP): BufferedImage? {
        try {
            val bi = WinGDI.BITMAP()
            if (GDI32.INSTANCE.GetObject(hbm, bi.size(), bi.pointer) == 0) return null
            bi.read()
            val w = bi.bmWidth.toInt()
            val h = bi.bmHeight.toInt()
            if (w <= 0 || h <= 0) return null
            val info = WinGDI.BITMAPINFO().apply {
                bmiHeader.biWidth = w
                // A negative height asks GetDIBits for rows top-down, matching BufferedImage row
                // order.
                bmiHeader.biHeight = -h // top-down, so no row flipping
                bmiHeader.biPlanes = 1
                bmiHeader.biBitCount = 32
                bmiHeader.biCompression = WinGDI.BI_RGB
            }
            // Four bytes per pixel at 32 bits; 640 by 640 needs 1,638,400 bytes.
            val memory = Memory(w.toLong() * h * 4)
            val dc = User32.INSTANCE.GetDC(null)
            try {
                if (GDI32.INSTANCE.GetDIBits(dc, hbm, 0, h, memory, info, WinGDI.DIB_RGB_COLORS) == 0) {
                    return null
                }
            } finally {
                User32.INSTANCE.ReleaseDC(null, dc)
            }
            // TYPE_INT_RGB ignores the top byte, so the alpha channel of the BGRA pixels is
            // dropped and the low three bytes map straight to RGB.
            return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                .apply { setRGB(0, 0, w, h, memory.getIntArray(0, w * h), 0, w) }
        } finally {
            // The bitmap returned by GetImage is owned here and deleted even when reading it
            // fails.
            GDI32.INSTANCE.DeleteObject(hbm)
        }
    }

    private fun thumbnailMethod(vtable: Pointer, index: Int): Function =
        Function.getFunction(vtable.getPointer(index.toLong() * Native.POINTER_SIZE))
}
