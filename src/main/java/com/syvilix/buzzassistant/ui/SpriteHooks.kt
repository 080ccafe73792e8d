package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import com.syvilix.buzzassistant.OfficeSprite
import java.io.File

/**
 * Bundles the sprite callbacks; read returns null when a file gives no sprite image, so callers
 * must skip those.
 */
class SpriteHooks(
    /** Composable that takes a callback for the picked images and returns the action that starts picking. */
    val pick: @Composable ((List<OfficeSprite.Img>) -> Unit) -> () -> Unit,
    /** Turns a file into a sprite image. */
    val read: (File) -> OfficeSprite.Img?,
    /** Compose image for a sprite image. */
    val image: (OfficeSprite.Img) -> ImageBitmap,
)
