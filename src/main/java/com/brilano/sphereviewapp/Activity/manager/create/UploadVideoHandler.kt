/*
 * Handles a Fuel video upload result on the UI thread. UploadVideoDismissRunnable is posted first,
 * whatever the outcome. On success, the first returned entry's url goes through
 * UploadVideoUrlRunnable to callback, and on failure UploadVideoErrorRunnable shows a Toast.
 */
package com.brilano.sphereviewapp.Activity.manager.create

import android.app.AlertDialog
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.UploadActivity

class UploadVideoHandler(
    val activity: UserVideoCreateActivity,
    val alert: AlertDialog,
    val callback: (String)->Unit

) : (Request, Response, Result<UploadActivity.Upload, FuelError>) -> Unit {

    override fun invoke(req: Request, res: Response, result: Result<UploadActivity.Upload, FuelError>) {

        activity.runOnUiThread(UploadVideoDismissRunnable(this))

        val (upload, error) = result

        if (error == null && upload != null) {
            // first() throws if data is empty, so success assumes at least one entry.
            val videoUrl = upload.data.first().url

            activity.runOnUiThread(UploadVideoUrlRunnable(this, videoUrl))
        }
        else {
            activity.runOnUiThread(UploadVideoErrorRunnable(this))
        }
    }
}
