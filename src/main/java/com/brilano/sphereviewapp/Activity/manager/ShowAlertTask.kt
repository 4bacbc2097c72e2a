/*
 * Moves to the UI thread to run VideosShowAlertRunnable; does nothing when the fragment has no
 * activity.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog
import java.util.TimerTask

class ShowAlertTask(val fragment: VideosManageFragment,val alert: AlertDialog) : TimerTask() {
    override fun run() {
        fragment.activity?.runOnUiThread(VideosShowAlertRunnable(this))
    }
}
