package com.brilano.sphereviewapp.Activity.manager

import android.view.View

import java.util.Timer

internal class InitViewClickListener(val fragment: VideosManageFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.apply {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            recycle_view.adapter?.notifyDataSetChanged()
            Timer("init data", false).schedule(InitViewScheduleTask(this@InitViewClickListener), 800)
            // -1 replaces any chosen tag id. RefreshScheduleTask later reads type_id back to
            // choose what to reload.
            type_id = -1
        }
    }
}
