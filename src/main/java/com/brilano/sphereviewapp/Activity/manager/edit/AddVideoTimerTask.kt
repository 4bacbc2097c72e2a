/*
 * Timer task that fades a prepared video container into the activity's linear layout and loads the
 * image at url into the given view through Glide.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.bumptech.glide.Glide
import java.util.TimerTask

class AddVideoTimerTask(
    val activity: VideoEditActivity,
    val container: LinearLayout,
    val url:String,
    val imageView: ImageView
): TimerTask() {
    override fun run() {
        // TimerTask runs on a background thread, so the view changes go through runOnUiThread.
        activity.runOnUiThread {
            println("add video layout")
            TransitionManager.beginDelayedTransition(activity.getLinear_layout(), Fade())
            activity.getLinear_layout().addView(container)
            Glide.with(activity).load(url).into(imageView)
        }
    }
}
