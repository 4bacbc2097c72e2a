package com.brilano.sphereviewapp.Activity.manager.create

class UploadCoverDismissRunnable(
    val owner: UploadCoverHandler
) : Runnable {

    /**
     * Closes the handler's dialog after the cover request ends, whatever the outcome.
     */
    override fun run() {
        owner.alert.dismiss()
    }
}
