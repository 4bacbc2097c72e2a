/*
 * Resets a manager fragment to its unfiltered list. A click shows the refresh spinner, empties the
 * loaded rows and the count, and redraws the empty list. After an 800 ms delay on a Timer thread,
 * it loads the items again.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.view.View

import java.util.Timer

/**
 * 全部资讯列表点击事件监听器
 * @property fragment NewsManageFragment 资讯管理Fragment
 */
internal class InitViewClickListener(val fragment: NewsManageFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.swipe_refresh.isRefreshing = true;
        fragment.news.clear();
        fragment.totalCount = 0;
        fragment.recycle_view.adapter?.notifyDataSetChanged();
        // The task fires 800 ms later on the timer's own thread, so the type_id assignment below
        // normally runs before the reload starts.
        Timer("init data", false)
            .schedule(InitViewTimerTask(this), 800);
        fragment.type_id = -1;
    }
}

/**
 * Same reset for VideosManageFragment, except that it schedules InitViewScheduleTask.
 */
internal class VideosInitViewClickListener(val fragment: VideosManageFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.apply {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            recycle_view.adapter?.notifyDataSetChanged()
            Timer("init data", false).schedule(InitViewScheduleTask(this@VideosInitViewClickListener), 800)
            type_id = -1
        }
    }
}
