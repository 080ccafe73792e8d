package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.zhEn
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * File pickers that use the Windows common dialog (comdlg32.GetOpenFileName).
 * The dialogs run their own modal message loop, so they get a dedicated STA thread
 * via [dialogThread].
 *
 * If the native dialog throws, the AWT FileDialog is used instead.
 */
object NativeFiles {

    fun pick(
        owner: Window?,
        title: String,
        filters: List<Pair<String, String>>,
        multiple: Boolean = false,
        onPicked: (List<File>) -> Unit,
    ) {
        scope.launch {
            // The dialog blocks its thread until closed, so it runs on the dialog thread and the
            // result comes back on the main dispatcher.
            val files = withContext(dialogThread) { open(owner, title, filters, multiple) }
            // Empty results, from cancel, failure or filtering, never reach the callback.
            if (files.isNotEmpty()) onPicked(files)
        }
    }


    fun saveAs(owner: Window?, title: String, defaultName: String, onPicked: (File) -> Unit) {
        scope.launch {
            val file = withContext(dialogThread) {
              try {
                // Two bytes per UTF-16 char; 32768 chars gives 65536 bytes, cleared so any
                // unwritten tail reads as nulls.
                val bufferMem = Memory(BUFFER_CHARS * 2L)
                bufferMem.clear()
                val nameChars = defaultName.toCharArray()
                // Pre-fill the file name field; keep room for the terminating null
                bufferMem.write(0, nameChars, 0, minOf(nameChars.size, BUFFER_CHARS - 1))

                val ofn = OpenFileName().apply {
                    // A window that is not displayable has no native handle, so the dialog is left
                    // unowned instead.
                    hwndOwner = if (owner != null && owner.isDisplayable) Native.getWindowPointer(owner) else null
                    lpstrFile = bufferMem
                    nMaxFile = BUFFER_CHARS
                    lpstrInitialDir = lastDir?.absolutePath?.let(::WString)
                    lpstrTitle = title.let(::WString)
                    Flags = OFN_OVERWRITEPROMPT or OFN_PATHMUSTEXIST or OFN_NOCHANGEDIR or OFN_EXPLORER
                    // Set last because size() reflects the field layout given in FieldOrder; the
                    // dialog checks this value against the structure it expects.
                    lStructSize = size()
                }
                if (comdlg.GetSaveFileNameW(ofn)) {
                    File(bufferMem.getWideString(0)).also { picked -> picked.parentFile?.let { lastDir = it } }
                } else {
                    null
                }
              } catch (t: Throwable) {
                ErrorLog.write("native file dialog failed", t)
                // Fall back to the AWT dialog
                val fd = FileDialog(owner as? Frame, title, FileDialog.SAVE)
                fd.file = defaultName
                fd.isVisible = true
                // Cancelling leaves the files array empty, which yields null here.
                fd.files.firstOrNull()
              }
            }
            // A cancelled or failed save returns null and skips the callback.
            if (file != null) onPicked(file)
        }
    }

        // --- Filter presets ---

    val IMAGES: List<Pair<String, String>>
        get() = listOf(
            zhEn("图片", "Pictures") to "*.png;*.jpg;*.jpeg;*.bmp;*.gif",
            zhEn("所有文件", "All files") to "*.*",
        )
    val WAV: List<Pair<String, String>>
        get() = listOf(
            zhEn("WAV 声音", "WAV audio") to "*.wav",
        )

    val ALL: List<Pair<String, String>>
        get() = listOf(zhEn("所有文件", "All files") to "*.*")

    /**
     * Single/multiple file open
     */

    private fun open(
        owner: Window?,
        title: String,
        filters: List<Pair<String, String>>,
        multiple: Boolean,
    ): List<File> = try {
        val filterStr = buildString {
            filters.forEach { (label, pat) -> append(label).append('\u0000').append(pat).append('\u0000') }
            // Each label and pattern already ends in a null, so this one makes the double null;
            // with an empty list the buffer holds only nulls.
            append('\u0000') // list must be double-null terminated
            }

        // One extra char beyond the string, zeroed by clear(), keeps a final null even if the
        // terminators written above were lost.
        val filterMem = Memory((filterStr.length + 1) * 2L)
        filterMem.clear()
        filterMem.write(0, filterStr.toCharArray(), 0, filterStr.length)

        val bufferMem = Memory(BUFFER_CHARS * 2L)
        bufferMem.clear()

        // The first open starts in the user's Downloads folder when it exists; after that it
        // starts in the last chosen directory.
        val startDir = (lastDir
            ?: File(System.getProperty("user.home"), "Downloads").takeIf { it.isDirectory })

        val ofn = OpenFileName().apply {
            hwndOwner = if (owner != null && owner.isDisplayable) Native.getWindowPointer(owner) else null
            lpstrFilter = filterMem
            lpstrFile = bufferMem
            nMaxFile = BUFFER_CHARS
            lpstrInitialDir = startDir?.absolutePath?.let(::WString)
            lpstrTitle = title.let(::WString)
            // Existing files and paths only, Explorer-style dialog, and
            // don't change the process working directory.
            Flags = OFN_FILEMUSTEXIST or OFN_PATHMUSTEXIST or OFN_NOCHANGEDIR or OFN_EXPLORER or if (multiple) OFN_ALLOWMULTISELECT else 0
            lStructSize = size()
        }
        if (comdlg.GetOpenFileNameW(ofn)) {
            // The buffer is read in full and split on nulls; a single pick yields one path, a
            // multi pick yields the directory followed by bare names, and the first empty piece
            // (the double null) ends the list.
            val text = String(bufferMem.getCharArray(0, BUFFER_CHARS)).split('\u0000').takeWhile { it.isNotEmpty()}
                // Single selection result: just the path. Multi: dir\0name\0name...
                val files = if (text.size <= 1) text.map { File(it) }
                    else text.drop(1).map { File(text[0], it) }

                // Only the first file's parent is remembered, which is the shared directory in a
                // multi pick.
                files.firstOrNull()?.parentFile?.let { lastDir = it}
                // Entries that are not regular files are dropped, so callers may get fewer files
                // than were picked.
                files.filter { it.isFile }
        } else {
            // FALSE: cancelled or failed; treated as no selection.
            emptyList()
        }
    } catch (t: Throwable) {
        ErrorLog.write("native file dialog failed", t)
        // Fall back to the AWT dialog
        val fd = FileDialog(owner as? Frame, title, FileDialog.LOAD)
        fd.isMultipleMode = multiple
        fd.isVisible = true
        // Cancelling leaves the files array empty, which pick treats as no selection.
        fd.files.toList()
    }

    internal interface Comdlg32 : StdCallLibrary {
        fun GetOpenFileNameW(ofn: OpenFileName): Boolean
        fun GetSaveFileNameW(ofn: OpenFileName): Boolean
        }


        /**
         * This order must match the native structure field for field, since JNA lays out memory
         * from this list and not from declaration order.
         */
        @Structure.FieldOrder(
            "lStructSize",
            "hwndOwner",
            "hInstance",
            "lpstrFilter",
            "lpstrCustomFilter",
            "nMaxCustFilter",
            "nFilterIndex",
            "lpstrFile",
            "nMaxFile",
            "lpstrFileTitle",
            "nMaxFileTitle",
            "lpstrInitialDir",
            "lpstrTitle",
            "Flags",
            "nFileOffset",
            "nFileExtension",
            "lpstrDefExt",
            "lCustData",
            "lpfnHook",
            "lpTemplateName",
            "pvReserved",
            "dwReserved",
            "FlagsEx",
        )
        class OpenFileName : Structure() {
            @JvmField var lStructSize = 0
            @JvmField var hwndOwner: Pointer? = null
            @JvmField var hInstance: Pointer? = null   // actually HINSTANCE
            @JvmField var lpstrFilter: Pointer? = null // actually LPCWSTR (double-null terminated)
            @JvmField var lpstrCustomFilter: Pointer? = null
            @JvmField var nMaxCustFilter = 0
            /**
             * Selects the first filter pair; zero would mean the custom filter.
             */
            @JvmField var nFilterIndex = 1              // 1-based
            @JvmField var lpstrFile: Pointer? = null   // actually LPWSTR buffer, inout
            @JvmField var nMaxFile = 0
            @JvmField var lpstrFileTitle: Pointer? = null // unused
            @JvmField var nMaxFileTitle = 0
            @JvmField var lpstrInitialDir: WString? = null
            @JvmField var lpstrTitle: WString? = null
            @JvmField var Flags = 0
            @JvmField var nFileOffset: Short = 0
            @JvmField var nFileExtension: Short = 0
            @JvmField var lpstrDefExt: WString? = null
            @JvmField var lCustData: Pointer? = null
            @JvmField var lpfnHook: Pointer? = null   // LPOFNHOOKPROC, untouched
            @JvmField var lpTemplateName: Pointer? = null
            @JvmField var pvReserved: Pointer? = null   // reserved
            @JvmField var dwReserved = 0                // reserved
            @JvmField var FlagsEx = 0
            }

            private const val OFN_NOCHANGEDIR = 0x8
            private const val OFN_ALLOWMULTISELECT = 0x200
            private const val OFN_PATHMUSTEXIST = 0x800
            private const val OFN_FILEMUSTEXIST = 0x1000
            private const val OFN_EXPLORER = 0x00080000
            private const val OFN_OVERWRITEPROMPT = 0x2      // ask before overwriting on save

            private const val BUFFER_CHARS = 32768           // file name buffer size in UTF-16 chars
            /**
             * Loaded on first use, so merely touching this object does not load comdlg32.
             */
            internal val comdlg: Comdlg32 by lazy {
                   Native.load("comdlg32", Comdlg32::class.java, W32APIOptions.UNICODE_OPTIONS)
            }

            /** STA thread for the *W dialogs (see the class KDoc). */
            internal val dialogThread =
                java.util.concurrent.Executors.newSingleThreadExecutor { r ->
                    Thread({
                        // COM is initialised once per worker thread, before any dialog runs on it,
                        // because the executor reuses this single thread for every request. Where
                        // there is no COM the task still runs, so it reaches the AWT fallback.
                        runCatching {
                            com.sun.jna.platform.win32.Ole32.INSTANCE.CoInitializeEx(
                                null,
                                2 // COINIT_APARTMENTTHREADED
                            )
                        }
                        r.run()
                    }, "file-dialog").apply { isDaemon = true }
                }.asCoroutineDispatcher()

            /** Reopen near last choice */
            @Volatile internal var lastDir: File? = null

            /** Fire-and-forget scope; callbacks run on the main dispatcher. */
            private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main)
        }
