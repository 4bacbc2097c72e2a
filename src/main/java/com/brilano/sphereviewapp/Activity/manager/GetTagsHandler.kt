/*
 * Handles the result of a tag list request for either manager fragment. A failed request or an
 * empty list is printed or dropped, and a non-empty list is posted to the fragment's UI thread for
 * display. The handler never touches views itself; it only posts them work.
 */
package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.TagsRes

/**
 * 获取资讯标签列表请求结果处理器
 * @property fragment NewsManageFragment 资讯管理页面Fragment
 */
internal class GetTagsHandler(internal val fragment: NewsManageFragment) :
    (Request, Response, Result<NewsManageFragment.TagsRes, FuelError>) -> Unit {
    override fun invoke(
        req: Request,
        res: Response,
        result: Result<NewsManageFragment.TagsRes, FuelError>
    ) {
        val (data, error) = result;
        System.out.println(req);
        System.out.println(res);
        if (error != null || data == null) {
            System.out.println(error);
            return;
        }
        // An empty list returns before anything is posted, so the tags already shown stay on
        // screen.
        if (data.data.list.isEmpty())
            return;
        // When the fragment is detached, activity is null and the result is dropped.
        fragment.activity?.runOnUiThread(UpdateTagsRunnable(this, data));
    }
}

internal class VideosGetTagsHandler(val fragment: VideosManageFragment) : (Request, Response, Result<TagsRes, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<TagsRes, FuelError>) {
        val (resData, error) = result
        println(req)
        println(res)
        if (error != null || resData == null) {
            println(error)
            return
        }
        if (resData.data.list.isEmpty())
            return
        // Same flow as GetTagsHandler, but it posts GetTagsRunnable.
        fragment.activity?.runOnUiThread(GetTagsRunnable(this,resData))
    }
}
