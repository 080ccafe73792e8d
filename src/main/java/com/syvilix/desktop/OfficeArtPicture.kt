/*
 * Exposes officePicture as a String-to-nullable-ImageBitmap function object, returning its result
 * unchanged.
 */
package com.syvilix.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** officeArt 用的取图函数，委托给 [officePicture]。 */
internal object OfficeArtPicture : (String) -> ImageBitmap? {
    override fun invoke(path: String): ImageBitmap? = officePicture(path)
}
