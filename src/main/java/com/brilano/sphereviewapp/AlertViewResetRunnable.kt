/*
 * Runs on the UI thread. It makes the alert view fully opaque, then calls the activity's
 * alertViewHide.
 */
package com.brilano.sphereviewapp

import androidx.constraintlayout.widget.ConstraintLayout

class AlertViewResetRunnable(
    val owner: AlertViewClickListener
): Runnable {
    override fun run() {
        owner.activity.findViewById<ConstraintLayout>(R.id.alert_view).alpha = 1f
        owner.activity.alertViewHide()
    }
}
