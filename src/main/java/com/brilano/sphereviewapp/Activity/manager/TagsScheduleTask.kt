/*
 * Runs on the Timer's thread and reloads data filtered by the listener's tag id, with the no-op
 * TagsLoadedCallback.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

internal class TagsScheduleTask(private val listener:VideosTagClickListener) : TimerTask() {
    override fun run() {
        listener.fragment.loadData(type_id = listener.tag.id,callback = TagsLoadedCallback)
    }
}
