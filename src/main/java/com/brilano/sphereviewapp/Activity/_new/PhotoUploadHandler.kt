package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.UploadActivity

class PhotoUploadHandler(private val activity: CreateArticActivity, private val alert: AlertDialog)
    : (Request, Response, Result<UploadActivity.Upload, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<UploadActivity.Upload, FuelError>) {
        // The progress alert is dismissed in every outcome, success or failure.
        activity.runOnUiThread {
            alert.dismiss()
        }
        val (uploadResult, uploadError) = result
        if (uploadError == null && uploadResult != null) {
            // The first entry's fullurl becomes a photo paragraph.
            val fullurl = uploadResult.data.first().fullurl
            activity.runOnUiThread {
                activity.addPhoto(fullurl)
            }
        } else {
            activity.runOnUiThread {
                Toast.makeText(activity, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
            }
        }
    }
}
