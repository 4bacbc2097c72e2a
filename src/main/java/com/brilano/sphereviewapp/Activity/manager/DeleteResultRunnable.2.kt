package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity
import com.brilano.sphereviewapp.Tools

internal class DeleteResultRunnable(
        val handler: DeleteResponseHandler,
        val result: Result<NewsEditActivity.SimpleData, FuelError>) : Runnable {


    override fun run() {
        // Dismissed first so the dialog closes on both success and failure.
        handler.timerTask.alert.dismiss()
        val (data,err) = result
        // Only a parsed body with code 200 counts as success; all else reaches the failure toast.
        if (data != null && err == null){
            if (data.code == 200){
                Tools.NewToast(handler.timerTask.handler.fragment.activity!!,"删除内容成功")
                // Uses the position captured at handler creation; list, count and adapter notice
                // change together.
                handler.timerTask.handler.fragment.news.removeAt(handler.timerTask.handler.position)
                handler.timerTask.handler.fragment.totalCount--
                handler.timerTask.handler.fragment.recycle_view.adapter?.notifyItemRemoved(handler.timerTask.handler.position)
                return
            }
        }
        Tools.NewToast(handler.timerTask.handler.fragment.activity!!, "删除内容失败")
    }
}
