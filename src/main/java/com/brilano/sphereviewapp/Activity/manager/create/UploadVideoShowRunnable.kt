/*
 * Runnable that shows the given AlertDialog when posted to the UI thread.
 */
package com.brilano.sphereviewapp.Activity.manager.create

import android.app.AlertDialog

class UploadVideoShowRunnable(

    val alert: AlertDialog
) : Runnable {

    override fun run() {
        alert.show()
    }
}
