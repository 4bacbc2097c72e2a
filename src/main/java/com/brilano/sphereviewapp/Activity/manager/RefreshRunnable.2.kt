package com.brilano.sphereviewapp.Activity.manager

import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.MyAdapter

import java.util.Timer

internal class RefreshRunnable(val fragment: VideosManageFragment) : Runnable {
    override fun run() {
        fragment.apply {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            (recycle_view.adapter as MyAdapter?)?.datas?.clear()
            (recycle_view.adapter as MyAdapter?)?.notifyDataSetChanged()
            // Both news and the adapter's own datas are cleared first, then the reload starts 800
            // ms later on a timer thread.
            Timer("init data", false).schedule(RefreshScheduleTask(this@RefreshRunnable), 800)
        }
    }
}
