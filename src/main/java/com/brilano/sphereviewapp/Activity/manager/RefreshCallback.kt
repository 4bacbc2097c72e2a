package com.brilano.sphereviewapp.Activity.manager

/**
 * 刷新页面回调
 */
internal object RefreshCallback : (() -> Unit) {
    /**
     * Does nothing; it fills the required callback argument of loadData.
     */
    override fun invoke() {}
}
