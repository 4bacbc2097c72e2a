package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity
import com.brilano.sphereviewapp.Tools

class DeleteResultRunnable(val handler: DeleteResponseHandler,val result: Result<NewsEditActivity.SimpleData, FuelError>): Runnable{
    override fun run() {
        // The progress alert closes on both success and failure.
        handler.task.alert.dismiss()
        val (data,err)=result
        val frag=handler.task.action.fragment
        // Success needs data, no error and code 200. The item, count and adapter are then updated
        // together so the list stays in step.
        if(data!=null&&err==null&&data.code==200){
            Tools.NewToast(frag.requireContext(),"删除内容成功")
            frag.news.removeAt(handler.task.action.position)
            frag.totalCount--
            frag.recycle_view.adapter?.notifyItemRemoved(handler.task.action.position)
        }else{
            Tools.NewToast(frag.requireContext(),"删除内容失败")
        }
    }
}
