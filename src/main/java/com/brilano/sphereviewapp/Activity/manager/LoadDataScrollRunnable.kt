/*
 * Nudges the list down on the UI thread by scrollY + 5 pixels, e.g. 5 when scrollY is 0.
 */
package com.brilano.sphereviewapp.Activity.manager

internal class LoadDataScrollRunnable(private val task:LoadDataScrollTask) : Runnable {
    override fun run() {
        task.notifier.handler.fragment.apply {
            recycle_view.smoothScrollBy(0,recycle_view.scrollY + 5)
        }
    }
}
