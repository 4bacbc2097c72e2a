/*
 * Handles the reply to posting an article. The progress dialog passed in is dismissed first. A
 * success or failure dialog is then built and shown on the UI thread 800 ms later through a
 * one-shot Timer. Success needs a result, no error and code 200, and its only button finishes the
 * activity. The failure dialog's button just closes it. Both dialogs are non-cancelable, so the
 * button is the only way out.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.util.Timer
import java.util.TimerTask

class PostArticleResponseHandler(
    val activity: VideoEditActivity,
    val alert: AlertDialog
): (Request, Response, Result<VideoEditActivity.SimpleData, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<VideoEditActivity.SimpleData, FuelError>) {
        activity.runOnUiThread {
            alert.dismiss()
        }
        val (res, err) = result
        if(res != null && err == null &&res.code == 200){

            val success_alert = AlertDialog.Builder(activity)
                .setTitle("发布成功")
                .setMessage("文章已经成功发布，将返回。")
                .setCancelable(false)
                .setPositiveButton("完成") { _, _ ->
                    activity.finish()
                }
                .create()
             // The timer task runs off the main thread, so the dialog is shown through
             // runOnUiThread.
             Timer("finish", false).schedule(object: TimerTask(){
                override fun run() {
                    activity.runOnUiThread {
                        success_alert.show()
                    }

                }
            },800)
        }else{
            val fail_alert = AlertDialog.Builder(activity)
                .setTitle("发布失败")
                .setMessage("文章已经发布失败，请检查重试。")
                .setCancelable(false)
                .setPositiveButton("取消") { _, _ ->

                }
                .create()
            Timer("finish", false).schedule(object: TimerTask(){
                override fun run() {
                    activity.runOnUiThread {
                        fail_alert.show()
                    }

                }
            },800)
        }
    }
}
