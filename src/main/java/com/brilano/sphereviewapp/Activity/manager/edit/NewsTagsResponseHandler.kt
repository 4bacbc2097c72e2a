package com.brilano.sphereviewapp.Activity.manager.edit

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class NewsTagsResponseHandler(val activity: NewsEditActivity, val initTag: () -> Unit) : (Request, Response, Result<NewsEditActivity.TagsRes, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<NewsEditActivity.TagsRes, FuelError>) {
        val (res, err) = result
        if (res != null && err == null) {
            // An empty list keeps the current tags and builds no spinner.
            if (res.data.list.isEmpty()) return
            activity.runOnUiThread {
                activity.tags.clear()
                // Sorting by sort ascending fixes the spinner order.
                activity.tags.addAll(res.data.list.sortedBy { it.sort })
                initTag()
            }
        } else {
            println(err)
        }
    }
}
