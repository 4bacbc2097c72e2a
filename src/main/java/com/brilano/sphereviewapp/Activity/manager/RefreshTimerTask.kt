/*
 * Runs 800 ms after RefreshRunnable and reloads with type 0. It uses the fragment's type_id as it
 * stands when the timer fires.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

/**
 * 刷新标签定时器
 * @property runnable RefreshRunnable 启动刷新页面线程
 */
internal class RefreshTimerTask(private val runnable: RefreshRunnable) : TimerTask() {
    override fun run() {
        runnable.fragment.loadData(type_id = runnable.fragment.type_id, type = 0, callback = RefreshCallback);
    }
}
