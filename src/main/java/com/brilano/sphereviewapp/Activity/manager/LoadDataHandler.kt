package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.NewsRes

/**
 * 加载资讯数请求结果处理器
 * @property fragment NewsManageFragment      资讯管理Fragment
 * @property page Int                         当前要加载的页码
 * @property callback () -> Unit              加载数据后的回调
 */
internal class LoadDataHandler(internal val fragment: NewsManageFragment, private val page: Int, private val callback: () -> Unit) :
        (Request, Response, Result<NewsManageFragment.NewsRes, FuelError>) -> Unit {
    override fun invoke(
        req: Request,
        res: Response,
        result: Result<NewsManageFragment.NewsRes, FuelError>
    ) {
        System.out.println(req);
        System.out.println(res);
        // This is posted before the result check, so the spinner hides on failure as well.
        fragment.activity?.runOnUiThread(HideRefreshRunnable(this));
        val (data, error) = result;
        val list = data?.data?.list;
        // A null list or any error leaves news and totalCount unchanged; the failed page is asked
        // for again by the next load.
        if (list == null || error != null) {
            fragment.loadPage = page - 1;
            callback();
            return;
        }
        // Page 1 replaces the list; any later page appends to it.
        if (page == 1)
            fragment.news.clear();
        // The !! cannot fail here, because a non-null list means data is non-null.
        fragment.totalCount = data!!.data.count;
        fragment.news.addAll(data!!.data.list);
        // The redraw goes to the UI thread, while callback runs on this handler's thread.
        fragment.activity?.runOnUiThread(RecyclerNotifyRunnable(this));
        callback();
    }
}

internal class VideosLoadDataHandler(val fragment: VideosManageFragment,val page:Int,private val callback:()->Unit) : (Request, Response, Result<NewsRes, FuelError>) -> Unit {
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
            callback.invoke()
        } else {
            // A failed page is asked for again by the next load.
            fragment.loadPage = page - 1
            callback.invoke()
        }
    }
}
