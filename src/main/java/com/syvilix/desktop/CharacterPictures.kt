/*
 * Gives the desktop an editor for office character sprites. rememberSpriteHooks builds SpriteHooks
 * for file picking, PNG reading and bitmap conversion. CharacterPictures uses those hooks to do
 * five things: pick sheets for the chosen assistant, cut them with OfficeSprite.cut, let the owner
 * assign a move to each row, preview the atlas and upload it. The upload runs on the IO
 * dispatcher: it loads the office frames, uploads the atlas through KageSprites, and then rewrites
 * the company's saved sprites with this assistant's entry added. The outcome is reported in note,
 * and busy disables picking and uploading while an upload runs.
 */
package com.syvilix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageOffice
import com.syvilix.buzzassistant.KageSprites
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeSprite
import com.syvilix.buzzassistant.ui.SpriteHooks
import com.syvilix.buzzassistant.zhEn
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The sprite hooks of the desktop: PNG sheets from the file picker, read off the UI thread. */
@Composable
private fun rememberSpriteHooks(): SpriteHooks = remember {
    // An unreadable file is logged and becomes null, so one bad file does not spoil the others;
    // mapNotNull below filters the nulls out.
    val read: (File) -> OfficeSprite.Img? = { f ->
        runCatching { SpriteImgFunction(f) }.onFailure { ErrorLog.write("sprite sheet unreadable: ${f.name}", it) }.getOrNull()
    }
    SpriteHooks(
        pick = { onPicked ->
            val scope = rememberCoroutineScope()
            remember(scope, onPicked) {
                {
                    // multiple = true lets several sheets be chosen at once. They are read
                    // together and later cut as one set.
                    NativeFiles.pick(null, zhEn("选角色图（PNG）", "Choose the character sheets (PNG)"),
                        listOf(zhEn("PNG 图片", "PNG pictures") to "*.png"), multiple = true) { files ->
                        scope.launch {
                            // Files are read on Dispatchers.IO inside the remembered scope. If
                            // none of them can be read, onPicked is never called and the current
                            // sheet stays.
                            val imgs = withContext(Dispatchers.IO) { files.mapNotNull(read) }
                            if (imgs.isNotEmpty()) onPicked(imgs)
                        }
                    }
                }
            }
        },
        read = read,
        image = { img ->
            BufferedImage(img.w, img.h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, img.w, img.h, img.px, 0, img.w) }
                .toComposeImageBitmap()
        },
    )
}

/**
 * "Character pictures", for the office owner: PNG sheets for one assistant are cut into rows of
 * frames, each row given to a move (starting from [OfficeSprite.defaultActs]), previewed, then
 * uploaded and saved in the company's office event, so the office draws that assistant with them.
 */
@Composable
internal fun CharacterPictures(app: DesktopApp) {
    // Non-owners get nothing from this section, not even its heading.
    if (!Company.isOfficeOwner(app.keys.pubkeyHex)) return
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val hooks = rememberSpriteHooks()
    // who is the chosen assistant's key. sheet is the current cut result. acts holds one move per
    // sheet row, where null means none. note is the last message shown. busy is true while an
    // upload runs.
    var who by remember { mutableStateOf<String?>(null) }
    var sheet by remember { mutableStateOf<OfficeSprite.Sheet?>(null) }
    var acts by remember { mutableStateOf<List<Office.Row?>>(emptyList()) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // hooks.pick calls rememberCoroutineScope and remember, so it has to run here during
    // composition. It returns the click action that the button below uses.
    val pick = hooks.pick { imgs ->
        note = null
        try {
            // cut throws IllegalArgumentException for sheets it cannot use, and the message
            // becomes the note. A successful cut resets acts to the defaults for its row count,
            // which discards any earlier assignments.
            val cut = OfficeSprite.cut(imgs)
            sheet = cut
            acts = OfficeSprite.defaultActs(cut.rows.size)
        } catch (e: IllegalArgumentException) {
            sheet = null
            note = e.message
        }
    }
    Text(zhEn("角色图", "Character pictures"), fontSize = 14.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (pk in app.officeAssistants()) {
            val on = pk == who
            // The 🖼 mark is shown for assistants that already have an entry in
            // KageSprites.sprites.
            Text(app.displayName(pk) + if (KageSprites.sprites.value.containsKey(pk)) " 🖼" else "",
                Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) scheme.primary else scheme.surfaceVariant)
                    .clickable { who = pk }.padding(horizontal = 12.dp, vertical = 5.dp),
                color = if (on) scheme.onPrimary else scheme.onSurface, fontSize = 13.sp)
        }
    }
    // The button is enabled only once an assistant is chosen and no upload is running.
    TextButton(pick, enabled = who != null && !busy) { Text(zhEn("选 PNG 图…", "Choose PNG sheets…")) }
    sheet?.let { s ->
        Image(hooks.image(s.atlas), null, Modifier.heightIn(max = 160.dp), filterQuality = FilterQuality.None)
        s.notes.forEach { Text(it, fontSize = 12.sp, color = scheme.onSurfaceVariant) }
        // Each found row goes to a move; a tap moves it on to the next one, or to none.
        s.rows.indices.forEach { i ->
            val act = acts.getOrNull(i)
            // A row with no entry in acts shows a dash, the same as an explicit null.
            Text(zhEn("第 ${i + 1} 行（${s.rows[i].size} 格）：", "Row ${i + 1} (${s.rows[i].size} frames): ") + (act?.label ?: "—"),
                Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                    // Cycles through every Office.Row and then null. indexOf(null) finds the
                    // appended null, so the last move goes to null and null wraps round to the
                    // first move. For example, with moves A, B and C the order is C → null → A.
                    val next = (Office.Row.entries + listOf(null)).let { all -> all[(all.indexOf(act) + 1) % all.size] }
                    // Copying into a new list gives the state a new value, so the change
                    // recomposes the labels.
                    acts = acts.toMutableList().also { it[i] = next }
                }.padding(4.dp), fontSize = 13.sp)
        }
        // pk is read when the button is tapped, so choosing another assistant afterwards does not
        // change the target of an upload already running.
        Button(onClick = {
            val pk = who ?: return@Button
            busy = true
            note = null
            scope.launch {
                // The whole block yields the note text. It is the success message, the Problem's
                // own message, or a generic message after any other failure has been logged.
                note = withContext(Dispatchers.IO) {
                    try {
                        loadOfficeFrames(app)
                        val company = Company.current
                        val sprite = KageSprites.upload(app.http, app.keys, company, OfficeSprite.png(s.atlas),
                            s.atlas.w, s.atlas.h, s.rows, acts)
                        val api = KageApi(app.http)
                        // The members list is fetched and passed in. The final lambda turns the
                        // saved sprites into a set with this assistant's new upload added under
                        // pk.
                        KageOffice.saveSprites(api, company.relayHttp, app.keys, api.members(company.relayHttp, app.keys)) { it + (pk to sprite) }
                        zhEn("已存好，办公室里会用这套图", "Saved; the office draws them with these pictures")
                    } catch (e: KageApi.Problem) {
                        e.message
                    } catch (e: Exception) {
                        ErrorLog.write("office sprite save failed", e)
                        zhEn("角色图没存上，请稍后再试", "The character picture wasn't saved, please try again later")
                    }
                }
                // This line is reached on every outcome, because each failure is turned into a
                // note rather than rethrown, so the buttons always become usable again.
                busy = false
            }
        }, enabled = !busy) { Text(if (busy) zhEn("上传中…", "Uploading…") else zhEn("上传并保存", "Upload and save")) }
    }
    // The note is shown even when no sheet is loaded, so a failed cut still explains itself.
    note?.let { Text(it, fontSize = 12.sp, color = scheme.onSurfaceVariant) }
}
