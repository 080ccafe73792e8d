package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.SyncedSettings
import java.io.File
import java.net.URI

// fetch each synced GF photo to disk once per url, replacing the previous local copy.
internal suspend fun syncGfPhotos(synced: SyncedSettings, app: DesktopApp) {
    for ((pk, url) in synced.photos) {
        // Skipped only when the url is unchanged and a local copy is still recorded; otherwise it
        // is fetched again.
        if (app.photoUrls.value[pk] == url && pk in app.gfPhotos.value) continue
        try {
            val dir = File(dataDir, "gf_photos").apply { mkdirs() }
            // The timestamp gives every download a fresh name, so the old file can be deleted
            // after the new one lands.
            val f = File(dir, "${pk.take(16)}_${System.currentTimeMillis()}.jpg")
            app.blossom.download(app.http, url, f)
            // The old copy goes only after the download succeeds; a failed download keeps it.
            app.gfPhotos.value[pk]?.let { old -> runCatching { File(URI(old)).delete() } }
            app.set(app.gfPhotos, "gf_photos", app.gfPhotos.value + (pk to f.toURI().toString()))
            app.set(app.photoUrls, "gf_photo_urls", app.photoUrls.value + (pk to url))
        } catch (e: Exception) {
            ErrorLog.write("synced gf photo download failed", e)
        }
    }
    // drop the local copies (and url memory) of any picture no longer on the synced list. Only photos
    // with a remembered url are dropped; local files without one stay put.
    val stale = app.gfPhotos.value.keys - synced.photos.keys
    // Keys of photos without a remembered url are left untouched.
    for (pk in stale.filter { it in app.photoUrls.value }) {
        app.gfPhotos.value[pk]?.let { old -> runCatching { File(URI(old)).delete() } }
        app.set(app.gfPhotos, "gf_photos", app.gfPhotos.value - pk)
        app.set(app.photoUrls, "gf_photo_urls", app.photoUrls.value - pk)
    }
}
