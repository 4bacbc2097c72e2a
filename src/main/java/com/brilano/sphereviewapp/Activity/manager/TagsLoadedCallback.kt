/*
 * A do-nothing callback that TagsScheduleTask hands to loadData.
 */
package com.brilano.sphereviewapp.Activity.manager

internal object TagsLoadedCallback : Function0<Unit> {
    override fun invoke() {
    }

}
