/*
 * Adapts the five-argument image cropping function type to cutOut, passing the image, offsets and
 * size through unchanged.
 */
package com.syvilix.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** officeArt 用的裁切函数，委托给 [cutOut]。 */
internal object OfficeArtCutOut : (ImageBitmap, Int, Int, Int, Int) -> ImageBitmap {
    override fun invoke(image: ImageBitmap, x: Int, y: Int, width: Int, height: Int): ImageBitmap =
        cutOut(image, x, y, width, height)
}
