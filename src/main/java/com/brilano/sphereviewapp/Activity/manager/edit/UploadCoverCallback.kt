/*
 * Handles the result of a cover image upload. It dismisses the progress dialog, then on success
 * shows the returned full URL in the activity's cover image and stores both URLs on the activity.
 * On failure it shows a toast.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog
import android.widget.Toast

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.UploadActivity

internal class UploadCoverCallback(private val activity: VideoEditActivity,
private val alert: AlertDialog): (Request, Response, Result<UploadActivity.Upload, FuelError>) -> Unit
{
	override fun invoke(req: Request, res: Response, result: Result<UploadActivity.Upload, FuelError>) {
	activity.runOnUiThread { alert.dismiss() }
	// Destructuring the Result gives the uploaded value and the error, and only one of them is
	// set.
	val (upload, error) = result
	if (error == null && upload != null) {
	// Only the first entry of data is used.
	val coverFullUrl = upload.data.first().fullurl
	val coverUrl = upload.data.first().url
	activity.runOnUiThread {
	Glide.with(activity).load(coverFullUrl).into(activity.cover_imageView)
	// Both URLs are assigned in the same UI block as the image load, so they change together.
	activity.coverUrl = coverUrl
	activity.coverFullUrl = coverFullUrl
	}
	} else {
	activity.runOnUiThread {
	Toast.makeText(activity, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
	}
	}
	}
}
