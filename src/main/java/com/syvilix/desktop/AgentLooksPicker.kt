package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.syvilix.buzzassistant.zhEn
import com.syvilix.buzzassistant.ui.PickedPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns an action that opens an image picker for the assistant's photo and hands the
 * loaded photo to [onPicked]; the file is read off the UI thread.
 */
@Composable
internal fun rememberAgentLooksPicker(onPicked: (PickedPhoto) -> Unit): () -> Unit {
	val scope = rememberCoroutineScope()
	// Keyed on scope and onPicked, so a new callback yields a new action instead of calling a
	// stale one.
	return remember(scope, onPicked) {
		{
			NativeFiles.pick(
				null,
				title = zhEn("选助理头像", "Choose the assistant's photo"),
				filters = NativeFiles.IMAGES,
			) { files ->
				scope.launch {
					// Only the first picked file is used; the read runs on IO so a large image
					// never stalls the UI.
					val photo = withContext(Dispatchers.IO) { agentPhoto(files[0]) }
					photo?.let(onPicked)
				}
			}
		}
	}
}
