/*
 * Fires on the Timer thread 800 ms after the reset and reloads the news list with
 * InitViewCallback.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.TimerTask

/**
 * 初始化页面定时器
 * @property listener InitViewClickListener 全部按钮点击事件监听器
 */
internal class InitViewTimerTask(private val listener: InitViewClickListener) : TimerTask() {
    override fun run() {
        listener.fragment.loadData(callback = InitViewCallback);
    }
}
