/*
 * Shows a deletion alert, then after 500 ms runs DeleteTimerTask for the id on a new non-daemon
 * timer thread.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.Timer

internal class DelectAlertPositionHandler(val fragment: VideosManageFragment,val position: Int) : (Int) -> Unit {


    override fun invoke(id: Int) {
        val alert = fragment
                .showAlert("删除中", "正在删除此内容")
        Timer("delecthandle", false).schedule(DeleteTimerTask(this,id,alert), 500)
    }
}
