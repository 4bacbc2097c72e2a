/*
 * Makes the window draw its own status bar background and then sets that bar's color, with one
 * overload for an activity's window and one for a dialog's window. Both act only on API 21 and
 * above, and both print and swallow any exception.
 */
package com.brilano.sphereviewapp.UI

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Build
import android.view.Window
import android.view.WindowManager

/**
 * 状态栏
 */
object StatusBarUtils {


    /**
     * window 全面屏 状态栏颜色设置为 白色
     *
     * @param activity
     * @param colorResId
     */
    fun setWindowStatusBarColor(activity: Activity, colorResId: Int) {
        try {
            //5.0及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window: Window = activity.getWindow()
                //由窗口绘制状态栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                // This overload always applies plain white.
                window.setStatusBarColor(Color.WHITE)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 对话框 全面屏 状态栏颜色设置
     *
     * @param dialog
     * @param colorResId
     */
    fun setWindowStatusBarColor(dialog: Dialog, colorResId: Int) {
        try {
            //5.0及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // If the dialog has no window, `!!` throws, the catch below absorbs it, and the
                // call leaves the bar unchanged.
                val window: Window = dialog.getWindow()!!
                //由窗口绘制状态栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                // colorResId is resolved as a color resource through the dialog's context with a
                // null theme, so a bad id lands in the catch.
                window.setStatusBarColor(dialog.getContext().getResources().getColor(colorResId,null))
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

}
