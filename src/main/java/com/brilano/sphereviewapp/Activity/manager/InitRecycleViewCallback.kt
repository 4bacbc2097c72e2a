/*
 * A do-nothing callback object; invoking it changes no state.
 */
package com.brilano.sphereviewapp.Activity.manager

/**
 * 初始化资讯列表回调方法
 */
internal object InitRecycleViewCallback : () -> Unit {
    override fun invoke() {}
}
