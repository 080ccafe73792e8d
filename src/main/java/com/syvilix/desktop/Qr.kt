/*
 * Collects an image from the screens, the clipboard or a file and passes it to decode, which runs
 * ZXing limited to QR codes with TRY_HARDER set. Each source returns the decoded text, or null
 * when nothing is found. Clipboard text that already starts with the pairing prefix is returned as
 * it is, without decoding any image.
 */
package com.syvilix.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.Robot
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

// Pairing QR sources:
//  - the screens, each captured with java.awt.Robot; the first one that decodes wins.
//  - the clipboard, either pairing text or an image.
//  - an image file on disk.
internal object Qr {
    /**
     * A failed capture on one screen, or a screen where no QR is found, gives null, and the next
     * screen is tried.
     */
    fun fromScreens(): String? = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .firstNotNullOfOrNull { dev ->
            runCatching { decode(Robot(dev).createScreenCapture(dev.defaultConfiguration.bounds)) }.getOrNull()
        }

    fun fromClipboard(): String? {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        // Text is checked before images. Clipboard text without the pairing prefix falls through
        // to the image check instead of being returned.
        if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            val s = (cb.getData(DataFlavor.stringFlavor) as? String)?.trim()
            if (s != null && s.startsWith("nostrpair://")) return s
        }
        if (cb.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
            return (cb.getData(DataFlavor.imageFlavor) as? Image)?.let { decode(toBuffered(it)) }
        }
        return null
    }

    fun fromFile(f: File): String? = ImageIO.read(f)?.let(::decode)

    private fun decode(img: BufferedImage): String? {
        // Reads every pixel as a packed ARGB int, row by row, with the scanline stride equal to
        // the image width, which is the layout RGBLuminanceSource expects.
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        val bmp = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))
        // When no code is found, ZXing throws instead of returning a result. runCatching turns
        // that into null.
        return runCatching {
            MultiFormatReader()
                .decode(bmp, mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
                .text
        }.getOrNull()
    }

    /**
     * Images that are not already BufferedImage, such as clipboard images, are drawn into a new
     * ARGB buffer so that getRGB can read their pixels.
     */
    fun toBuffered(img: Image): BufferedImage {
        if (img is BufferedImage) return img
        val b = BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB)
        val g: Graphics2D = b.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose()
        return b
    }
}
