/*
 * Applies a delete response to the news list on the UI thread: it closes the progress dialog, and
 * on success shows a toast, removes the row at the stored position, decrements totalCount and
 * notifies the RecyclerView adapter; otherwise it shows a failure toast. Both classes do the same
 * work, reached through different handler chains.
 */
package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity
import com.brilano.sphereviewapp.Tools

internal class DeleteResultRunnable(val handler: DeleteResponseHandler,val result: Result<NewsEditActivity.SimpleData, FuelError>): Runnable{
    override fun run() {
        handler.task.alert.dismiss()
        // Destructures the Result into its value and its error, only one of which is set.
        val (data,err)=result
        val frag=handler.task.action.fragment
        // Success needs a decoded body, no error and code 200; a non-200 code also falls to the
        // failure toast.
        if(data!=null&&err==null&&data.code==200){
            Tools.NewToast(frag.requireContext(),"删除内容成功")
            // The position was fixed when DeleteAction was built, so it must still index the same
            // item here.
            frag.news.removeAt(handler.task.action.position)
            frag.totalCount--
            frag.recycle_view.adapter?.notifyItemRemoved(handler.task.action.position)
            // Rebinds rows from the removed position on, since their indices shifted down by one.
            frag.recycle_view.adapter?.notifyItemRangeChanged(handler.task.action.position, frag.news.size)
        }else{
            Tools.NewToast(frag.requireContext(),"删除内容失败")
        }
    }
}

internal class VideosDeleteResultRunnable(
        val handler: VideosDeleteResponseHandler,
        val result: Result<NewsEditActivity.SimpleData, FuelError>) : Runnable {


    override fun run() {
        handler.timerTask.alert.dismiss()
        val (data,err) = result
        if (data != null && err == null){
            if (data.code == 200){
                Tools.NewToast(handler.timerTask.handler.fragment.activity!!,"删除内容成功")
                handler.timerTask.handler.fragment.news.removeAt(handler.timerTask.handler.position)
                handler.timerTask.handler.fragment.totalCount--
                handler.timerTask.handler.fragment.recycle_view.adapter?.notifyItemRemoved(handler.timerTask.handler.position)
                handler.timerTask.handler.fragment.recycle_view.adapter?.notifyItemRangeChanged(handler.timerTask.handler.position, handler.timerTask.handler.fragment.news.size)
                // Returning here keeps the failure toast below from also showing.
                return
            }
        }
        Tools.NewToast(handler.timerTask.handler.fragment.activity!!, "删除内容失败")
    }
}
