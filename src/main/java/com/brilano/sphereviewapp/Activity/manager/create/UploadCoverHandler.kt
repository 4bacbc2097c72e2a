/*
 * Handles a Fuel cover-image upload result on the UI thread. It posts UploadCoverDismissRunnable
 * first, whatever the outcome. It then posts either UploadCoverUpdateRunnable with the first
 * entry's two URLs or UploadCoverErrorRunnable.
 */
package com.brilano.sphereviewapp.Activity.manager.create

import android.app.AlertDialog
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.UploadActivity

class UploadCoverHandler(
    val activity: UserVideoCreateActivity,
    val alert: AlertDialog

) : (Request, Response, Result<UploadActivity.Upload, FuelError>) -> Unit {

    override fun invoke(req: Request, res: Response, result: Result<UploadActivity.Upload, FuelError>) {

        activity.runOnUiThread(UploadCoverDismissRunnable(this))

        // Result destructures into (value, error), and exactly one of them is non-null.
        val (upload, error) = result

        if (error == null && upload != null) {

            // first() throws on an empty data list.
            val coverFullUrl = upload.data.first().fullurl
            val coverUrl = upload.data.first().url

            activity.runOnUiThread(UploadCoverUpdateRunnable(this, coverFullUrl, coverUrl))
        }
        else {
            activity.runOnUiThread(UploadCoverErrorRunnable(this))
        }
    }
}
