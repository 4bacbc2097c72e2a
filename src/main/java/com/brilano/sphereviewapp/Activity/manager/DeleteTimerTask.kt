/*
 * Runs on the timer thread and sends the server delete for one id, handing the parsed reply to
 * VideosDeleteResponseHandler.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.TimerTask

internal class DeleteTimerTask(val handler: DelectAlertPositionHandler, val id: Int, val alert: AlertDialog) : TimerTask() {
    override fun run() {
        // The fragment's TOKEN goes with the id as the idstr parameter, and SimpleData's
        // deserializer parses the reply.
        Fuel.delete(Constraint.serverUrl + "/plugins/api/user/new/news",
                listOf("idstr" to id, "token" to handler.fragment.TOKEN))
                .responseObject(NewsEditActivity.SimpleData.Deserializer(), VideosDeleteResponseHandler(this))
    }
}
