/*
 * Dismisses the owning handler's dialog and is posted to the UI thread first.
 */
package com.brilano.sphereviewapp.Activity.manager.create

class UploadVideoDismissRunnable(
    val owner: UploadVideoHandler
) : Runnable {

    override fun run() {
        owner.alert.dismiss()
    }
}
