/*
 * Tells the list adapter its data changed, then schedules LoadDataScrollTask 64 ms later on a new
 * Timer.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.Timer

internal class LoadDataNotifyRunnable(val handler: VideosLoadDataHandler) : Runnable {
    override fun run() {
        handler.fragment.recycle_view.adapter?.notifyDataSetChanged()
        Timer("bug fix",false).schedule(LoadDataScrollTask(this),64)
    }
}
