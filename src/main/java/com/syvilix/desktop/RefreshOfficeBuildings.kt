/*
 * Refreshes the office building pack using the app's HTTP client and keys.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.OfficeBuildingPack

/** 刷新办公楼场景包（OfficeBuildingPack）。 */
internal suspend fun refreshOfficeBuildings(app: DesktopApp) {
    OfficeBuildingPack.refresh(app.http, app.keys)
}
