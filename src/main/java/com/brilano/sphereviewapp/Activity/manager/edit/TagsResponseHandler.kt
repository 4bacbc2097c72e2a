/*
 * Handles the tag list response. On success with a non-empty list, it replaces the activity's tags
 * with the list sorted by sort and rebuilds the type spinner on the UI thread. Errors are only
 * printed.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class TagsResponseHandler(val activity: VideoEditActivity,val initTag: AddTagsAction): (Request, Response, Result<VideoEditActivity.TagsRes, FuelError>) -> Unit{
    override fun invoke(req: Request, res: Response, result: Result<VideoEditActivity.TagsRes, FuelError>) {
        val (res, err) = result
        if(res != null && err == null){
            // Returning here keeps the current tags and stops setUpTypeSpinner from calling
            // first() on an empty list.
            if(res.data.list.isEmpty()) return
            activity.runOnUiThread {
                activity.tags.clear()
                res.data.list.let {
                    if(it.size>1)it.sortBy { tag->tag.sort }
                    activity.tags.addAll(it)
                    initTag.setUpTypeSpinner()
                }
            }

        }else{
            println(err)
        }
    }
}
