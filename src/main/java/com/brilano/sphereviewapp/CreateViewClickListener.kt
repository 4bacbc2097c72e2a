/*
 * Any click posts a CreateViewResetRunnable to the activity's UI thread, which resets the create
 * view.
 */
package com.brilano.sphereviewapp

import android.view.View

class CreateViewClickListener(val activity: MainActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        activity.runOnUiThread(
            CreateViewResetRunnable(this)
        )
    }
}
