/*
 * Runs on the Timer's thread and posts LoadDataScrollRunnable to the UI thread; nothing happens if
 * the fragment has no activity.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

internal class LoadDataScrollTask(val notifier: LoadDataNotifyRunnable) : TimerTask() {
    override fun run() {
        notifier.handler.fragment.activity?.runOnUiThread(LoadDataScrollRunnable(this))
    }
}
