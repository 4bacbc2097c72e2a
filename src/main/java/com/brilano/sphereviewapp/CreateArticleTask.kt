/*
 * Fired by the Timer after the click delay. It switches to the activity's UI thread and starts
 * SendWeiboActivity through Tools.startActivityForResult, passing false as the first argument.
 */
package com.brilano.sphereviewapp

import android.content.Intent
import com.brilano.sphereviewapp.Activity._new.SendWeiboActivity
import java.util.TimerTask

class CreateArticleTask (
    val owner:CreateArticleClickListener
): TimerTask() {
    override fun run() {
        // TimerTask.run executes on the Timer's own thread, so starting the activity is handed to
        // the UI thread.
        owner.activity.runOnUiThread(object: Runnable {
            override fun run() {
                val intent = Intent(owner.activity, SendWeiboActivity::class.java

                )
                Tools.startActivityForResult(
                    false,
                    owner.activity,
                    intent
                )
            }
        })
    }
}
