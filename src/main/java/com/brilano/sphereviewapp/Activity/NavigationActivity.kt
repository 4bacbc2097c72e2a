/*
 * Base screen that locks portrait orientation, plays a slide-out animation on finish and hides the
 * keyboard when a touch starts outside the focused input. It also exposes a few stored strings as
 * properties that read or write through readStr and save on every access, with no copy kept in
 * memory.
 */
package com.brilano.sphereviewapp.Activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent

import com.brilano.sphereviewapp.R

/**
 * Activity基类，带关闭动画，点击焦点外区域时隐藏键盘
 */
open class NavigationActivity : BaseActivity() {
    protected var RESULT_CLOSE = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun hasKitKat():Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }
    fun hasLollipop():Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    /**
     * Activity关闭动画
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right)
    }

    //获取状态栏高度
    open fun getNativeBarHeight(): Int {
        // getIdentifier returns 0 when the platform has no such dimen, and the check below turns
        // that into a height of 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }
    /**
     * Renamed on the JVM because its default getter would clash with getNativeBarHeight.
     */
    @get:JvmName("nativeBarHeightOf") val nativeBarHeight get() = getNativeBarHeight()


    /**
     * 点击隐藏键盘
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev!=null && ev.action == MotionEvent.ACTION_DOWN) {
            // With nothing focused there is no keyboard to hide, so the event passes straight
            // through.
            val v = currentFocus ?: return super.dispatchTouchEvent(ev)
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.windowToken)
                v.clearFocus()
            }
        }
        // The down event is still dispatched, so the tap also reaches the view under it.
        return super.dispatchTouchEvent(ev)
    }

    val PREFS_NAME = "MyPrefsFile"

    /**
     * Assigning null to this or the properties below saves an empty string.
     */
    var nikename:String?
        get() { return readStr("name") }
        set(value){ save("name", value ?: "") }
    /**
     * Renamed so that it does not share the JVM signature of the property's own setNikename
     * setter.
     */
    @JvmName("nikenameTo") fun setNikename(value: String?) { nikename = value }

    var FIRSTENTER:String?
        get() { return readStr("FIRSTENTER") }
        set(value){ save("FIRSTENTER", value ?: "") }

    var LOGIN_CACHE_NAME:String?
        get() { return readStr("LOGIN_CACHE_NAME") }
        set(value){ save("LOGIN_CACHE_NAME", value ?: "") }
    var LOGIN_CACHE_PW:String?
        get() { return readStr("LOGIN_CACHE_PW") }
        set(value){ save("LOGIN_CACHE_PW", value ?: "") }
}
