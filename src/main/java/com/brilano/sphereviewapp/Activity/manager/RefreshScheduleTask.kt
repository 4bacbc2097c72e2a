package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

internal class RefreshScheduleTask(private val listener:RefreshRunnable) : TimerTask() {
    override fun run() {
        // Reloads in mode 1 with the type_id last set by a tag click or an init click.
        listener.fragment.loadData(typeId = listener.fragment.type_id,mode = 1,callback = RefreshLoadedCallback)
    }
}
