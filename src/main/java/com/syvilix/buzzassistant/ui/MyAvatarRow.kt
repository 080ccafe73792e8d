/*
 * Shows the user's own avatar and name with a button to replace the photo. A picked photo is
 * passed to the suspend upload callback inside a coroutine tied to this composable, and two
 * remembered states track the upload: busy while it runs, and problem for the message it returns.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.launch

/**
 * My own face and name, with a button to pick a new photo. [onPhoto] uploads it and returns null
 * on success or the message to show.
 */
@Composable
fun MyAvatarRow(pubkey: String, name: String, looks: AgentLooks, onPhoto: suspend (PickedPhoto) -> String?) {
    val scope = rememberCoroutineScope()
    // True from the moment a photo is picked until onPhoto returns; it disables the button so a
    // second upload cannot be started while one is running.
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val pick = looks.pickPhoto { photo ->
        busy = true
        // Clears the previous error before the new attempt, so an old message does not stay next
        // to a running upload.
        problem = null
        scope.launch {
            // A null result means the upload worked and leaves no message; any string becomes the
            // red line under the name.
            problem = onPhoto(photo)
            busy = false
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new picture shows once the relay has the republished profile.
        looks.face(pubkey, "", 48)
        Column(Modifier.weight(1f)) {
            Text(name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            problem?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
        // The label follows busy, so it reads "Uploading…" for exactly as long as the button is
        // disabled.
        TextButton(pick, enabled = !busy) { Text(zhEn(if (busy) "上传中…" else "换照片", if (busy) "Uploading…" else "Change photo")) }
    }
}
