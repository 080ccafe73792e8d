package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageOffice
import com.syvilix.buzzassistant.KageSprites

/** 刷新办公室人物数据（KageOffice），再拉取画像精灵（KageSprites）。 */
internal suspend fun refreshKageOffice(app: DesktopApp) {
    // The pictures are fetched into the office folder, which is otherwise set only once the office
    // is opened; without it a device that did not upload them never gets them.
    loadOfficeData(app)
    KageOffice.refresh(KageApi(app.http), Company.current.relayHttp, app.keys)
    KageSprites.fetch(app.http, app.keys)
}
