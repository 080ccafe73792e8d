package com.syvilix.desktop

/** Delete the 1:1 and return to Team if it was open. */
internal suspend fun deleteDmAndReset(
    app: DesktopApp,
    id: String,
    place: Place,
    onPick: (Place) -> Unit,
) {
    app.deleteDmWithNote(id)
    // Only leave the view when the deleted 1:1 is the one open.
    if (place == Place.Dm(id)) onPick(Place.Team)
}
