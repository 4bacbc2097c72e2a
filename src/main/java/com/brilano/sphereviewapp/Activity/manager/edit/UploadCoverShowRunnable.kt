/*
 * Runnable that shows the given dialog when run.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog

class UploadCoverShowRunnable(val alert: AlertDialog): Runnable{
    override fun run() {
        alert.show()
    }
}
