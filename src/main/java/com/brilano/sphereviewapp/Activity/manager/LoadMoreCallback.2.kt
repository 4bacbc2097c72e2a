package com.brilano.sphereviewapp.Activity.manager

/**
 * Does nothing once the load completes.
 */
internal object LoadMoreCallback : Function0<Unit> {
    override fun invoke() {
    }

}
