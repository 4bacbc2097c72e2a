/*
 * Runs on the UI thread. It makes the create view fully opaque, then calls the activity's
 * createViewHide.
 */
package com.brilano.sphereviewapp

import androidx.constraintlayout.widget.ConstraintLayout

class CreateViewResetRunnable(
    val owner: CreateViewClickListener
): Runnable {
    override fun run() {
        owner.activity.findViewById<ConstraintLayout>(R.id.create_view).alpha = 1f
        owner.activity.createViewHide()
    }
}
