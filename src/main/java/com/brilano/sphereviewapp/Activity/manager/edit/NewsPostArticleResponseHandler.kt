package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * As PostArticleResponseHandler, for NewsEditActivity: code 200 shows the success dialog, whose
 * button finishes the editor; anything else shows the failure dialog and keeps the editor open.
 */
internal class NewsPostArticleResponseHandler(
    val activity: NewsEditActivity,
    val alert: AlertDialog
) : (Request, Response, Result<NewsEditActivity.SimpleData, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<NewsEditActivity.SimpleData, FuelError>) {
        val (res, err) = result
        activity.runOnUiThread {
            alert.dismiss()
            if (res != null && err == null && res.code == 200) {
                AlertDialog.Builder(activity)
                    .setTitle("发布成功")
                    .setMessage("文章已经成功发布，将返回。")
                    .setCancelable(false)
                    .setPositiveButton("完成") { _, _ ->
                        activity.finish()
                    }
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("发布失败")
                    .setMessage("文章已经发布失败，请检查重试。")
                    .setCancelable(false)
                    .setPositiveButton("取消", null)
                    .show()
            }
        }
    }
}
