package com.brilano.sphereviewapp.Activity.manager

/**
 * 加载更多后的回调
 */
internal object LoadMoreCallback : (() -> Unit) {
    /**
     * Does nothing; it fills the required callback argument of loadData.
     */
    override fun invoke() {}
}
