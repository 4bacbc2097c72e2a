package com.brilano.sphereviewapp.Activity.manager

/**
 * Does nothing. It fills a slot that needs a no-op completion callback.
 */
internal object InitRecycleViewCallback : () -> Unit {
    override fun invoke() {
    }
}
