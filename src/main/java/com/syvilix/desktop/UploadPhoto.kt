package com.syvilix.desktop

import com.syvilix.buzzassistant.Blossom
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.ui.PickedPhoto
import com.syvilix.buzzassistant.zhEn

// Upload the human's photo to Blossom, then republish their profile with it as the picture,
// keeping the current name and about. Returns null on success or a user-facing message on failure.
internal suspend fun uploadPhoto(
    app: DesktopApp,
    company: Company,
    photo: PickedPhoto,
    api: KageApi,
): String? = try {
    // A blank or missing "url" in the first upload result counts as a failure, so the profile is
    // never republished without a picture.
    val url = Blossom(app.keys, company.relayHttp)
        .putBlob(app.http, photo.jpeg, "image/jpeg").first.optString("url")
        .takeIf { it.isNotBlank() }
        ?: return zhEn("照片没传上去，请稍后再试", "The photo wasn't uploaded, please try again later")
    // Reuses the cached profile so republishing keeps the current about; with no cached profile
    // the name falls back to the display name.
    val current = app.relay.profiles.value[app.keys.pubkeyHex]
    api.publishProfile(
        company.relayHttp, app.keys,
        name = current?.name ?: app.displayName(app.keys.pubkeyHex),
        about = current?.about, picture = url,
    )
    null
} catch (e: KageApi.Problem) {
    // Problem messages are shown as they stand; any other exception is logged and replaced by the
    // generic message.
    e.message
} catch (e: Exception) {
    ErrorLog.write("KAGE my photo failed: ${e.message}")
    zhEn("照片没传上去，请稍后再试", "The photo wasn't uploaded, please try again later")
}
