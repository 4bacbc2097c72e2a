/*
 * When the TimerTask fires, it posts a ResetPasswordJump to the activity's UI thread.
 */
package com.brilano.sphereviewapp

import java.util.TimerTask

class ResetPasswordTask(
    val activity: MainActivity
): TimerTask(){
    override fun run() {
        activity.runOnUiThread(
            ResetPasswordJump(this)
        )
    }
}
