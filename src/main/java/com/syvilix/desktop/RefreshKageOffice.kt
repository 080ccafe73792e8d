package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageOffice
import com.syvilix.buzzassistant.KageSprites

/** 刷新办公室人物数据（KageOffice），再拉取画像精灵（KageSprites）。 */
internal suspend fun refreshKageOffice(app: DesktopApp) {
    KageOffice.refresh(KageApi(app.http), Company.current.relayHttp, app.keys)
    KageSprites.fetch(app.http, app.keys)
}
