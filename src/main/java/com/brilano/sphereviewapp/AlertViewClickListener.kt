/*
 * Any click posts an AlertViewResetRunnable to the activity's UI thread, which resets the alert
 * view.
 */
package com.brilano.sphereviewapp

import android.view.View

class AlertViewClickListener(val activity: ShareSheetActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        activity.runOnUiThread(
            AlertViewResetRunnable(this)
        )
    }
}
