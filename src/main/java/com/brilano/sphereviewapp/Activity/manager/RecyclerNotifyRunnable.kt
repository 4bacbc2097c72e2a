/*
 * Runs on the UI thread after a successful page load. It redraws the list, then schedules
 * ScrollTimerTask 64 ms later to nudge the scroll position.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.Timer

/**
 * 刷新行线程
 * @property handler LoadDataHandler    加载资讯数据请求结果处理器
 */
internal class RecyclerNotifyRunnable(internal val handler: LoadDataHandler) :
    Runnable {
    override fun run() {
        handler.fragment.recycle_view.adapter?.notifyDataSetChanged();
        Timer("bug fix", false)
            .schedule(ScrollTimerTask(this), 64);
    }
}
