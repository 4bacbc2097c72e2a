/*
 * Runs 800 ms after a tag click and loads that tag's items with InitTagsListCallback.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

/**
 * 标签点击定时器
 * @property listener TagClickListener 标签点击事件监听器
 */
internal class TagClickTimerTask(val listener: TagClickListener) : TimerTask() {
    override fun run() {
        listener.fragment.loadData(type_id = listener.tag.id, callback = InitTagsListCallback);
    }

}
