package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A picked photo as JPEG bytes with its preview. */
class PickedPhoto(val jpeg: ByteArray, val preview: ImageBitmap)
