/*
 * Turns off the fragment's swipe-refresh spinner; it touches a view, so run it on the UI thread.
 */
package com.brilano.sphereviewapp.Activity.manager

internal class LoadDataHideRefreshRunnable(private val handler: VideosLoadDataHandler) : Runnable {
    override fun run() {
        handler.fragment.swipe_refresh.isRefreshing = false
    }
}
