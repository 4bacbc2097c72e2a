/*
 * Stops the fragment's refresh spinner; LoadDataHandler posts it to the UI thread on every result.
 */
package com.brilano.sphereviewapp.Activity.manager

/**
 * 隐藏刷新进度条线程
 * @property handler LoadDataHandler 加载资讯数据请求结果处理器
 */
internal class HideRefreshRunnable(private val handler: LoadDataHandler) :
    Runnable {
    override fun run() {
        handler.fragment.swipe_refresh.isRefreshing = false;
    }
}
