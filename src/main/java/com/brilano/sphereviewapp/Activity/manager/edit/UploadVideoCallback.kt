/*
 * Handles the result of a video upload. It dismisses the progress dialog, then on success passes
 * the first returned url to the supplied callback. On failure it shows a toast.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.UploadActivity

internal class UploadVideoCallback(private val activity: VideoEditActivity, private val alert: AlertDialog, private val callback: ((String) -> Unit)): (Request, Response, Result<UploadActivity.Upload, FuelError>) -> Unit
{
	override fun invoke(req: Request, res: Response, result: Result<UploadActivity.Upload, FuelError>) {
	// The dialog is dismissed whatever the outcome, before the result is checked.
	activity.runOnUiThread{ alert.dismiss() }
	val (upload, error) = result
	if (error == null && upload != null) {
		val link = upload.data.first().url
		activity.runOnUiThread {
		println(link)
		// The callback runs on the UI thread, so the caller may update views from it.
		callback(link)
		}
	} else {
		activity.runOnUiThread {
		Toast.makeText(activity, "上传视频出错， 请重试。", Toast.LENGTH_LONG).show()
		}
	}
}
}
