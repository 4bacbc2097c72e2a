package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.NewsRes

internal class LoadDataHandler(val fragment: VideosManageFragment,val page:Int,private val callback:()->Unit) : (Request, Response, Result<NewsRes, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<NewsRes, FuelError>) {
        println(res)
        // Hides the spinner before the result is checked, so errors stop it too.
        fragment.activity?.runOnUiThread(LoadDataHideRefreshRunnable(this))
        val (resData, error) = result

        if(resData?.data?.list != null && error == null) {
            // Page 1 replaces the list, and later pages append to it.
            if(page == 1)
                fragment.news.clear()
            fragment.apply {
                // totalCount comes from the server's count, not from the size of news.
                totalCount = resData.data.count
                news.addAll(resData.data.list)
            }
            fragment.activity?.runOnUiThread(LoadDataNotifyRunnable(this))
            // Runs only on success. An error or a null list skips it.
            callback.invoke()
        }
    }
}
