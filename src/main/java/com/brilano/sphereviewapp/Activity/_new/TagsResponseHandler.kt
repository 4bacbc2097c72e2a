package com.brilano.sphereviewapp.Activity._new

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class TagsResponseHandler(val activity: CreateArticActivity, val callback: () -> Unit) : (Request, Response, Result<CreateArticActivity.TagsRes, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<CreateArticActivity.TagsRes, FuelError>) {
        val (tagsRes, err) = result
        if (tagsRes != null && err == null) {
            // An empty list keeps type_id at 0, so sending stays refused.
            if (tagsRes.data.list.isEmpty()) return
            activity.runOnUiThread {
                activity.tags.clear()
                // Sorting by sort ascending fixes the spinner order.
                activity.tags.addAll(tagsRes.data.list.sortedBy { it.sort })
                callback()
            }
        } else {
            println(err)
        }
    }
}
