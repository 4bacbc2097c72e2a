package com.brilano.sphereviewapp.Activity.manager

/**
 * Posted by ShowAlertTask so show() runs on the UI thread.
 */
internal class ShowAlertRunnable(val task: ShowAlertTask) : Runnable {

    override fun run() {
        task.alert.show()
    }
}
