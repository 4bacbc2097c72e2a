/*
 * Wraps showing a dialog in a runnable so it can be posted to the UI thread; the videos variant
 * reads the dialog from a ShowAlertTask.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog

/**
 * 显示弹窗线程
 * @property alert AlertDialog 弹窗
 */
internal class ShowAlertRunnable(private val alert: AlertDialog) : Runnable {
    override fun run() {
        alert.show();
    }
}

internal class VideosShowAlertRunnable(val task: ShowAlertTask) : Runnable {

    override fun run() {
        task.alert.show()
    }
}
