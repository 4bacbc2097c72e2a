/*
 * Callback taking an item id: it shows a progress dialog, then schedules DeleteTask to run 500 ms
 * later on a new timer thread.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.Timer

class DeleteAction(val fragment: NewsManageFragment,val position: Int): (Int)->Unit{
    override fun invoke(id: Int) {
        val alert=fragment.showAlert("删除中","正在删除此内容")
        val timer=Timer("delecthandle",false)
        timer.schedule(DeleteTask(this,id,alert),500)
    }
}
