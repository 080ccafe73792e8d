package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.KageSprites
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeBuildingPack
import com.syvilix.buzzassistant.ui.OfficeArt
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

const val OFFICE_QUOTA_FOLDED = "office_quota_folded"
const val OFFICE_CHAT_KEY = "office_chat"

fun officeArt() = OfficeArt(::officePicture, ::cutOut)

// Looks for a bundled office picture (png, then webp); falls back to the building pack or sprites.
fun officePicture(n: String): ImageBitmap? {
    for (ext in listOf("png", "webp")) {
        // A missing resource gives null and a decode error is swallowed, so either case moves on
        // to the next extension.
        val bmp = runCatching {
            OfficeArt::class.java.getResourceAsStream("/office/$n.$ext")?.use { s ->
                Image.makeFromEncoded(s.readBytes()).toComposeImageBitmap()
            }
        }.getOrNull()
        if (bmp != null) return bmp
    }
    return officePackPicture(n)
}

fun officePackPicture(n: String): ImageBitmap? {
    val pack = OfficeBuildingPack.current()
    val file = pack?.picture(n) ?: KageSprites.picture(n)
    return file?.let { f ->
        runCatching { Image.makeFromEncoded(f.readBytes()).toComposeImageBitmap() }.getOrNull()
    }
}

/** Cuts one sprite out of the sheet. */
fun cutOut(sheet: ImageBitmap, x: Int, y: Int, w: Int, h: Int): ImageBitmap {
    val out = Bitmap()
    // The sprite is drawn into a fresh premultiplied bitmap the size of the cut, so w and h must
    // be positive.
    out.allocPixels(ImageInfo.makeN32(w, h, ColorAlphaType.PREMUL))
    val img = Image.makeFromBitmap(sheet.asSkiaBitmap())
    try {
        // SRC copies the sheet pixels as they are, including their alpha, instead of blending them
        // over the empty bitmap.
        val paint = Paint().apply { blendMode = BlendMode.SRC }
        try {
            Canvas(out).drawImageRect(
                img, Rect.makeXYWH(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                SamplingMode.DEFAULT, paint, true,
            )
        } finally {
            paint.close()
        }
    } finally {
        img.close()
    }
    // The cut is marked immutable before being handed to Compose, so it is never drawn into again.
    out.setImmutable()
    return out.asComposeImageBitmap()
}

/**
 * Loads picture faces for the people the art has no sprite for, keyed by their pk.
 */
@Composable
fun rememberOfficeFaces(
    app: DesktopApp,
    people: List<Office.Person>,
    art: OfficeArt,
): Map<String, ImageBitmap> {
    // With the girlfriend mode on, everyone but the owner shows the chosen photo; otherwise the profile picture.
    val profiles by app.relay.profiles.collectAsState()
    val gf by app.girlfriend.collectAsState()
    val chosen by app.gfPhotos.collectAsState()

    val want = remember(people, profiles, gf, chosen) {
        // Only people the art has no sprite for get a face; a missing or blank url leaves that
        // person out of the map.
        people.filter { art.person(it.look) == null }.mapNotNull { p ->
            val url = if (gf && p.pk != Config.LUCAS) chosen[p.pk]
                      else profiles[p.pk]?.picture
            url?.takeIf { it.isNotBlank() }?.let { p.pk to it }
        }.toMap()
    }
    // The map starts empty and is replaced only once every face in want has been tried, so the
    // returned faces stay empty until the first load finishes and a change to want restarts the
    // load.
    return produceState(initialValue = emptyMap<String, ImageBitmap>(), want) {
        val faces = buildList {
            // Faces that fail to load are dropped, so the result can have fewer entries than want.
            for ((pk, url) in want) ImageCache.load(app, url)?.let { add(pk to it) }
        }
        value = faces.toMap()
    }.value
}
