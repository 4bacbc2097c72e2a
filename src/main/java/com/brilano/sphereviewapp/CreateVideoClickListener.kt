/*
 * A click schedules a CreateVideoTask to run 350 ms later. It then resets the create view to full
 * opacity and hides it straight away.
 */
package com.brilano.sphereviewapp

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.Timer

class CreateVideoClickListener(
    val activity: MainActivity
): View.OnClickListener {
    override fun onClick(v: View?) {
        // Each click starts a new non-daemon Timer thread, and the task opens the video screen
        // once the delay ends.
        Timer("create video", false).schedule(
            CreateVideoTask(this),
            350
        )
        activity.findViewById<ConstraintLayout>(R.id.create_view).alpha = 1f
        activity.createViewHide()
    }
}
