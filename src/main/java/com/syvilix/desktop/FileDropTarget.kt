/*
 * Accepts a drag-and-drop only when it carries a file list, turns each entry into a File and hands
 * the list to the app.
 */
package com.syvilix.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData

import java.io.File
import java.net.URI

@OptIn(ExperimentalComposeUiApi::class)
internal class FileDropTarget(private val app: DesktopApp) : DragAndDropTarget {
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Any entry that fails to parse as a URI or as a file URI is skipped, so a drop can still
        // succeed with an empty list.
        val files = when (val data = event.dragData()) {
            is DragData.FilesList ->
                data.readFiles().mapNotNull { raw ->
                    runCatching { File(URI(raw)) }.getOrNull()
                }
            else -> return false
        }
        app.dropFiles(files)
        return true
    }
}
