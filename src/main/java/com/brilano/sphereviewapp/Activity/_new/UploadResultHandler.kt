/*
 * Finishes a video upload: on the activity's UI thread it dismisses the dialog, then shows an
 * error toast or passes the first returned URL to the callback.
 */
package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.UploadActivity

class UploadResultHandler(
    private val activity: SendVideoActivity,
    private val alert: AlertDialog,
    private val callback: (String) -> Unit
) : (Request, Response, Result<UploadActivity.Upload, FuelError>) -> Unit {
    override fun invoke(
        request: Request,
        response: Response,
        result: Result<UploadActivity.Upload, FuelError>
    ) {
        activity.runOnUiThread(DismissAlert())
        // Destructuring gives either the value or the FuelError, leaving the other null.
        val (upload, error) = result

        // A missing value counts as failure even when no error is present.
        if (error != null || upload == null) {
            activity.runOnUiThread(ShowUploadError())
        } else {
            // Only the first data entry's URL is used; an empty list makes first() throw.
            val videoUrl = upload.data.first().url
            activity.runOnUiThread(ShowUploadUrl(videoUrl))
        }
    }

    inner class DismissAlert() : Runnable {
        override fun run() {
            alert.dismiss()
        }
    }

    inner class ShowUploadError() : Runnable {
        override fun run() {
            Toast.makeText(activity, "上传视频出错， 请重试。", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Posted through runOnUiThread, so the callback runs on the UI thread.
     */
    inner class ShowUploadUrl(private val videoUrl: String) : Runnable {
        override fun run() {
            println(videoUrl)
            callback(videoUrl)
        }
    }
}
