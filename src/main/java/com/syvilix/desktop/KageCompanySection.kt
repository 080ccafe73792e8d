package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.ui.AgentLooks
import com.syvilix.buzzassistant.ui.OfficeArt
import com.syvilix.buzzassistant.zhEn
import java.awt.Desktop
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.URLEncoder
import javax.imageio.ImageIO

// Top-level helpers for the company section: role labels, opening WhatsApp
// invites, the agent looks and photo handling.

internal fun roleName(role: String?): String = when (role) {
    "member" -> zhEn("成员", "Member")
    "admin" -> zhEn("管理员", "Admin")
    "agent" -> zhEn("助理", "Assistant")
    "owner" -> zhEn("老板", "Owner")
    else -> "…"
}

// Opens a WhatsApp share link with the text; failures are logged and returned.
internal fun openWhatsApp(text: String): Result<Unit> = runCatching {
    // URLEncoder produces form encoding, turning spaces into "+"; they are rewritten to "%20" so
    // the shared text keeps real spaces.
    Desktop.getDesktop().browse(URI("https://wa.me/?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")))
}.onFailure { ErrorLog.write("KAGE invite: WhatsApp did not open", it) }

@Composable
internal fun rememberAgentLooks(app: DesktopApp): AgentLooks = remember(app) {
    // The photo picker, the avatar slot and the office art (for the look chooser's pictures; empty
    // until it has loaded) are filled.
    AgentLooks(
        { onAttached -> rememberAgentLooksPicker(onAttached) },
        { pk, picture, size ->
            val profiles by app.relay.profiles.collectAsState()
            // Fall back to the profile picture when none is given.
            Avatar(app, pk ?: "", picture.ifBlank { null } ?: pk?.let { profiles[it]?.picture }, size)
        },
        { rememberOfficeArt() ?: remember { OfficeArt({ null }) } }
    )
}

fun agentPhoto(file: File): com.syvilix.buzzassistant.ui.PickedPhoto? = try {
    // ImageIO.read returns null for unknown formats, so that case is turned into an exception and
    // ends in the same logged null result.
    val img = ImageIO.read(file) ?: throw IllegalArgumentException("not an image")
    val side = minOf(img.width, img.height).coerceAtMost(512) // centre-crop
    // TYPE_INT_RGB has no alpha channel, which the JPEG writer needs; transparent areas come out
    // black.
    val out = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        val s = minOf(img.width, img.height)
        // Source rectangle is the largest centred square: for 1200x800, s is 800 and x runs
        // 200..1000; it is then scaled down to at most 512 pixels.
        drawImage(img, 0, 0, side, side, (img.width - s) / 2, (img.height - s) / 2, (img.width + s) / 2, (img.height + s) / 2, null)
        dispose()
    }
    val bytes = ByteArrayOutputStream().use { ImageIO.write(out, "jpg", it); it.toByteArray() }
    // Verify the javax.imageio round-trip yielded a well-formed JPEG.
    val jpeg = com.syvilix.buzzassistant.JpegClean.clean(bytes)
        ?: throw IllegalStateException("JPEG not well-formed")
    com.syvilix.buzzassistant.ui.PickedPhoto(jpeg, org.jetbrains.skia.Image.makeFromEncoded(jpeg).toComposeImageBitmap())
} catch (e: Exception) {
    // Any failure returns null instead of throwing, so callers treat it as no photo picked.
    com.syvilix.buzzassistant.ErrorLog.write("KAGE agent photo unreadable: ${e.message}")
    null
}
