/*
 * Runs on the Timer's thread and calls loadData with default filters and the no-op
 * InitViewLoadedCallback.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

internal class InitViewScheduleTask(private val listener:VideosInitViewClickListener) : TimerTask() {
    override fun run() {
        listener.fragment.loadData(callback = InitViewLoadedCallback)
    }
}
