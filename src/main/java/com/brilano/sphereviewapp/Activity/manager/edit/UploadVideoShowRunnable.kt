/*
 * A Runnable that shows the given dialog when it is run.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog

internal class UploadVideoShowRunnable(private val alert: AlertDialog): Runnable
{
	override fun run() {
		alert.show()
	}
}
