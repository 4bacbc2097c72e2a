package com.brilano.sphereviewapp.Activity.manager

class AlertShowRunnable(val task: AlertShowTask): Runnable{
    override fun run() {
        // Runs on the UI thread, posted by AlertShowTask.
        task.alert.show()
    }
}
