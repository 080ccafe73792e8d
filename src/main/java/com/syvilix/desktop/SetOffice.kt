package com.syvilix.desktop

import com.syvilix.buzzassistant.Company

// Sets this account's office (online) state for the company through Kage and returns the updated company.
internal suspend fun setOffice(app: DesktopApp, company: Company, on: Boolean): Company =
    app.kageStart().setOffice(company, app.keys, on)
