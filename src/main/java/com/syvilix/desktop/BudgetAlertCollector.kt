package com.syvilix.desktop

import com.syvilix.buzzassistant.BudgetAlert
import com.syvilix.buzzassistant.PlanUsage
import kotlinx.coroutines.flow.FlowCollector

// pop up a plan budget alert (with a sound) once per alert key; a stale usage reading is ignored.
internal class BudgetAlertCollector(private val app: DesktopApp) : FlowCollector<PlanUsage?> {
    override suspend fun emit(u: PlanUsage?) {
        // Budget is read for the current time in epoch seconds; a null usage or no daily budget
        // ends here.
        val b = u?.daily(System.currentTimeMillis() / 1000) ?: return
        if (u.stale()) return
        val a = BudgetAlert.of(b) ?: return
        val key = "budget_alert:" + BudgetAlert.key(b, a)
        // The pref flag makes each alert key fire once, even across restarts; it is set before the
        // popup shows.
        if (app.prefs.bool(key)) return
        app.prefs.put(key, true)
        app.popup(Popup("💳 ${a.title}", BudgetAlert.text(b, a), null))
        Sounds.play(app.sound.value)
    }
}
