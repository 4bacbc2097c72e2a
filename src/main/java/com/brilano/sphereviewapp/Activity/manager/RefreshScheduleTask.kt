package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

internal class RefreshScheduleTask(private val listener:VideosRefreshRunnable) : TimerTask() {
    override fun run() {
        // Reloads videos (type 1) with the type_id last set by a tag click or an init click.
        listener.fragment.loadData(type_id = listener.fragment.type_id,type = 1,callback = RefreshLoadedCallback)
    }
}
