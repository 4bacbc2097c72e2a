/*
 * Timer callback that hands dialog display to the fragment's UI thread through AlertShowRunnable.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog
import java.util.TimerTask

class AlertShowTask(val fragment: NewsManageFragment,val alert: AlertDialog): TimerTask(){
    override fun run() {
        // Nothing runs if the fragment has no activity at this moment.
        fragment.activity?.runOnUiThread(AlertShowRunnable(this))
    }
}
