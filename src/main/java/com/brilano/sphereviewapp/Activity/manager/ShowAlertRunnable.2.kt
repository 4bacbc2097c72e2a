package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog

internal class ShowAlertRunnable(private val alert: AlertDialog) : Runnable {
    override fun run() {
        // Wrapping the call in a Runnable lets the dialog be shown on the UI thread.
        alert.show()
    }
}
