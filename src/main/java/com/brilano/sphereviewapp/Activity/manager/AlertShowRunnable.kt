/*
 * Shows the task's dialog, then recolours its positive button.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog
import android.graphics.Color

class AlertShowRunnable(val task: AlertShowTask): Runnable{
    override fun run() {
        task.alert.show()
        // Fetched only after show(), once the dialog has created its buttons.
        val positiveButton = task.alert.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setTextColor(Color.parseColor("#e32f45"))
    }
}
