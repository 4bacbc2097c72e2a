/*
 * Smoothly scrolls the news list on the UI thread by its scrollY plus 5 pixels; for example, a
 * scrollY of 0 scrolls by 5.
 */
package com.brilano.sphereviewapp.Activity.manager

/**
 * 滚动资讯列表线程
 * @property timerTask ScrollTimerTask 延时滚动定时器
 */
internal class ScrollRunnable(private val timerTask: ScrollTimerTask) : Runnable {
    override fun run() {
        timerTask.runnable.handler.fragment.recycle_view.smoothScrollBy(
            0,
            timerTask.runnable.handler.fragment.recycle_view.scrollY + 5
        );
    }
}
