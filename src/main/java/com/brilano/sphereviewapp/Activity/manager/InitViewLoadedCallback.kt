/*
 * A do-nothing callback that InitViewScheduleTask hands to loadData.
 */
package com.brilano.sphereviewapp.Activity.manager

internal object InitViewLoadedCallback : Function0<Unit> {
    override fun invoke() {
    }

}
