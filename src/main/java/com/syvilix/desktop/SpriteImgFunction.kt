package com.syvilix.desktop

import java.io.File

// Function reference to spriteImg, typed as (File) -> OfficeSprite.Img.
internal object SpriteImgFunction : (File) -> com.syvilix.buzzassistant.OfficeSprite.Img {
    /**
     * Delegates to spriteImg; calling this invokes it once per file.
     */
    override fun invoke(file: File): com.syvilix.buzzassistant.OfficeSprite.Img = spriteImg(file)
}
