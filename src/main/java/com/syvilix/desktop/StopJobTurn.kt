package com.syvilix.desktop

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Job

// Stop this job's agent turn, on the job's "h" tag channel or else the default channel.
internal suspend fun stopJobTurn(app: DesktopApp, job: Job): String =
    app.relay.stopTurn(job.agent, job.ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL)
