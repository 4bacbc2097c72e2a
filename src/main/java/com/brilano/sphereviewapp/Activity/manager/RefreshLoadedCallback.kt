/*
 * A do-nothing callback that RefreshScheduleTask hands to loadData.
 */
package com.brilano.sphereviewapp.Activity.manager

internal object RefreshLoadedCallback : Function0<Unit> {
    override fun invoke() {
    }

}
