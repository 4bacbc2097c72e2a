/*
 * Timer task that sends the delete request for one item id with the fragment's token, handing the
 * response to DeleteResponseHandler.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.TimerTask

class DeleteTask(val action: DeleteAction,val id: Int,val alert: AlertDialog): TimerTask(){
    override fun run() {
        // The id goes as idstr alongside the token; the reply body is decoded into SimpleData.
        Fuel.delete(Constraint.serverUrl+"/plugins/api/user/new/news", listOf("idstr" to id,"token" to action.fragment.TOKEN)).responseObject(NewsEditActivity.SimpleData.Deserializer(),
            DeleteResponseHandler(this)
        )
    }
}
