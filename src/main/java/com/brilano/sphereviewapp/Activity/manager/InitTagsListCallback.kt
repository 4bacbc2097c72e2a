/*
 * A no-op callback that TagClickTimerTask passes to loadData.
 */
package com.brilano.sphereviewapp.Activity.manager

/**
 * 标签选择后的回调
 */
internal object InitTagsListCallback : () -> Unit {
    override fun invoke() {}
}
