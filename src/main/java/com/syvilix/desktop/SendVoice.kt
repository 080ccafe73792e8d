package com.syvilix.desktop

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn
import java.io.File

// convert a recording to a video clip and send it as a voice message. The conversion happens before
// anything reaches send(), so a failed conversion sends nothing and returns its message instead.
suspend fun DesktopApp.sendVoice(
    wav: File,
    with: List<Attachment>,
    threadRoot: Event?,
    dm: String?,
): Pair<String, Attachment?>? {
    val clip = Voice.toClip(wav).getOrElse {
        return (it.message ?: zhEn("做不出语音文件", "Couldn't make the voice file")) to null
    }
    val clipAtt = Attachment(clip, "video/mp4")
    val r = send("", with + clipAtt, threadRoot, dm)
    // A send result of Confirm.NOTE, or null, yields null; any other result comes back with the
    // clip attachment.
    return if (r != null && r != Confirm.NOTE) r to clipAtt else null
}
