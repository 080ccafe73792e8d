package com.syvilix.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.Stage
import com.syvilix.buzzassistant.ui.brandGradient
import com.syvilix.buzzassistant.ui.drift

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The agent pubkeys whose replies are currently streaming — so each avatar can orbit a ring while it thinks.
val LocalBusy = compositionLocalOf<Set<String>> { emptySet() }

// The pubkeys with a job queued or running.
val LocalQueued = compositionLocalOf<Set<String>> { emptySet() }

// A thunk that returns (agent pubkey -> current pipeline stage) for one conversation.
val LocalActivity = compositionLocalOf<(String) -> Map<String, Stage>> { { emptyMap() } }

// Agent pubkey → a pair of strings describing what that agent is doing.
val LocalDoing = compositionLocalOf<Map<String, Pair<String, String?>>> { emptyMap() }
val LocalAgentBadges = compositionLocalOf<Map<String, Pair<Int, String>>> { emptyMap() }

// An image loaded through ImageCache; shows `placeholder` until the bitmap is available.
@Composable
fun RemoteImage(
    app: DesktopApp,
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    placeholder: @Composable () -> Unit = { Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) },
) {
    // Seeding from the cache keyed on url means a revisited image draws at once. A new url resets
    // the state, so an old bitmap is never shown under a new address.
    var img by remember(url) { mutableStateOf(ImageCache.cached(url)) }   // start from cache → no blank flash on re-entry
    // Loads only on a cache miss. If the load yields null, the placeholder stays, and no retry
    // happens until the url changes.
    LaunchedEffect(url) { if (img == null) img = ImageCache.load(app, url) }
    val b = img
    if (b != null) Image(b, contentDescription = null, modifier = modifier, contentScale = contentScale)
    else placeholder()
}

// A pending video's first frame (VideoFrames, Windows only), worked out off the UI thread; nothing shows without one.
@Composable
fun VideoThumb(file: java.io.File, modifier: Modifier = Modifier) {
    val frame by produceState<ImageBitmap?>(null, file) {
        value = withContext(Dispatchers.IO) {
            runCatching { VideoFrames.thumbnailOf(file) }
                .onFailure { ErrorLog.write("video thumbnail failed", it) }.getOrNull()?.toComposeImageBitmap()
        }
    }
    frame?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
}

// A rotating sweep-gradient ring in the agent's colour, drawn around its avatar.
@Composable
private fun BusyRing(size: Int, color: Color) {
    // Maps the drift value t to degrees, so t moving from 0 to 1 gives one full turn of the ring.
    val turn by drift("ring", false, 0f) { t, _, _ -> t * 360f }
    // The canvas is 8dp wider than the avatar, leaving a 4dp band on each side. With requiredSize
    // it overflows the parent Box rather than being shrunk to the avatar size.
    Canvas(Modifier.requiredSize((size + 8).dp)) {
        val stroke = 3.dp.toPx()
        rotate(turn) {
            // Insetting by half the stroke keeps the 3dp line inside the canvas. Without it, half
            // the stroke would be clipped at the edges.
            drawArc(
                Brush.sweepGradient(listOf(color.copy(alpha = 0f), color, color.copy(alpha = 0f))),
                0f, 360f, false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(stroke),
            )
        }
    }
}

// An agent's avatar: their photo when it loads, otherwise a circle with their initial (the owner gets the
// brand gradient; everyone else their accent colour). Tapping opens that agent's profile unless `onClick`
// is given. While the agent's reply is streaming (in `LocalBusy`) a ring turns around it.
@Composable
fun Avatar(app: DesktopApp, pubkey: String, photo: String?, size: Int = 36, onClick: (() -> Unit)? = null) {
    val gf by app.girlfriend.collectAsState()     // girlfriend mode: photos come from gfPhotos instead
    val chosen by app.gfPhotos.collectAsState()
    // In girlfriend mode, an agent with no entry in chosen gets null here, so it falls back to the
    // initial rather than its own photo.
    val shownPhoto = if (gf && pubkey != Config.LUCAS) chosen[pubkey] else photo   // the owner always keeps his own
    // Read as state, so the initial follows a profile that arrives after the avatar was drawn.
    app.relay.profiles.collectAsState().value
    val nm = app.displayName(pubkey)
    // default tap: the agent's own profile page (the owner's avatar stays inert)
    val click = onClick ?: if (pubkey != Config.LUCAS) ({ app.profileOf.value = pubkey }) else null
    // The same clipped, clickable modifier is shared by the letter circle and the photo, so the
    // fallback has the same shape and tap target.
    val mod = Modifier.size(size.dp).clip(CircleShape).then(if (click != null) Modifier.clickable(onClick = click) else Modifier)
    val letter: @Composable () -> Unit = {
        val brush = if (pubkey == Config.LUCAS) brandGradient else SolidColor(Color(app.colorOf(pubkey)))
        Box(mod.background(brush), contentAlignment = Alignment.Center) {
            // The initial is sized relative to the avatar; for example, 36 gives about 15.1sp. An
            // empty display name shows no letter.
            Text(nm.take(1), color = Color.White, fontSize = (size * 0.42).sp, fontWeight = FontWeight.Bold)
        }
    }
    // The ring is drawn first so the avatar paints on top of it.
    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        if (pubkey in LocalBusy.current) BusyRing(size, Color(app.colorOf(pubkey)))
        if (shownPhoto.isNullOrBlank()) letter()                 // no url → the initial, no loading
        else RemoteImage(app, shownPhoto, mod, ContentScale.Crop, placeholder = letter)
    }
}
