/*
 * A no-op callback that InitViewTimerTask passes to loadData.
 */
package com.brilano.sphereviewapp.Activity.manager

/**
 * 加载全部资讯后的回调方法
 */
internal object InitViewCallback : (() -> Unit) {
    override fun invoke() {}
}
