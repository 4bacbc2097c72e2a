/*
 * Fires on the Timer thread 64 ms after a redraw and posts ScrollRunnable to the UI thread, or
 * drops it when detached.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

/**
 * 刷新行数据后延时在UI线程中滚动资讯列表的定时器
 * @property runnable RecyclerNotifyRunnable 刷新行数据线程
 */
internal class ScrollTimerTask(val runnable: RecyclerNotifyRunnable) : TimerTask() {
    override fun run() {
        runnable.handler.fragment.activity?.runOnUiThread(ScrollRunnable(this));
    }
}
