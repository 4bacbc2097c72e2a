package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.TagsRes

internal class GetTagsHandler(val fragment: VideosManageFragment) : (Request, Response, Result<TagsRes, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<TagsRes, FuelError>) {
        val (resData, error) = result
        println(req)
        println(res)
        if (error != null || resData == null) {
            println(error)
            return
        }
        // An empty tag list returns early and leaves the current tags as they are.
        if (resData.data.list.isEmpty())
            return
        // The tag list is changed only on the UI thread, and nothing runs if the fragment has no
        // activity.
        fragment.activity?.runOnUiThread(GetTagsRunnable(this,resData))
    }
}
