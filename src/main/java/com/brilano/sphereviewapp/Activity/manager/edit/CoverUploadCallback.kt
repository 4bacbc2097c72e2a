/*
 * Handles the finished cover upload: closes the waiting dialog, then on success shows the uploaded
 * image in the activity's cover view and stores both returned URLs on it; otherwise it shows a
 * long toast. Every UI step is posted with runOnUiThread because the callback may run off the main
 * thread.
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

class CoverUploadCallback(private val activity: NewsEditActivity, private val alert: AlertDialog)
        : (Request, Response, Result<UploadActivity.Upload, FuelError>)->Unit {
    override fun invoke(req: Request, res: Response, result: Result<UploadActivity.Upload, FuelError>) {
        activity.runOnUiThread{
            alert.dismiss()
        }
        // Destructuring yields the value and the error, and one of them is null.
        val (uploadResult, uploadError) = result
        if(uploadError==null&&uploadResult!=null) {
            val fullurl = uploadResult.data.first().fullurl
            val url = uploadResult.data.first().url
            activity.runOnUiThread{
                Glide.with(activity).load(fullurl).into(activity.cover_imageView)
                activity.coverUrl = url
                activity.coverFullUrl = fullurl
            }
        } else {
            activity.runOnUiThread{
                Toast.makeText(activity, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
            }
        }
    }
}
