/*
 * Starts a full reload of the list for the current tag. It shows the spinner, empties the
 * fragment's rows, the adapter's rows and the count, and then redraws. Loading starts again after
 * 800 ms on a Timer thread.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.Timer
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.MyAdapter

/**
 * 启动刷新页面线程
 * @property fragment NewsManageFragment 资讯管理Fragment
 */
internal class RefreshRunnable(val fragment: NewsManageFragment) : Runnable {
    override fun run() {
        fragment.swipe_refresh.isRefreshing = true;
        fragment.news.clear();
        fragment.totalCount = 0;
        (fragment.recycle_view.adapter as NewsManageFragment.MyAdapter?)?.datas?.clear();
        (fragment.recycle_view.adapter as NewsManageFragment.MyAdapter?)?.notifyDataSetChanged();
        Timer("init data", false)
            .schedule(RefreshTimerTask(this), 800);
    }
}

/**
 * Same reset for VideosManageFragment; MyAdapter here is the imported
 * VideosManageFragment.MyAdapter.
 */
internal class VideosRefreshRunnable(val fragment: VideosManageFragment) : Runnable {
    override fun run() {
        fragment.apply {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            (recycle_view.adapter as MyAdapter?)?.datas?.clear()
            (recycle_view.adapter as MyAdapter?)?.notifyDataSetChanged()
            Timer("init data", false).schedule(RefreshScheduleTask(this@VideosRefreshRunnable), 800)
        }
    }
}
