package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.syvilix.buzzassistant.KageSprites
import com.syvilix.buzzassistant.OfficeSprite

/** A person's sprite sheet with its image and the sprite already stored for them, if any. */
private class SpritePreview(
    val person: SpritePerson,
    val sheet: OfficeSprite.Sheet,
    val picture: ImageBitmap,
    val existing: KageSprites.Sprite?,
)
