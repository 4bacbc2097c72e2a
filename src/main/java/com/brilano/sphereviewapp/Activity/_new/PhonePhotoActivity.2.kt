package com.brilano.sphereviewapp.Activity._new

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.brilano.sphereviewapp.Tools
import java.util.Timer
import java.util.TimerTask

var Int.dp2px: Int
    get() {
        // Rounds to the nearest pixel using the system density, e.g. 10 at density 2.75 gives 27.5
        // + 0.5 = 28.
        return (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }
    set(value) {
    }

var ConstraintLayout.children: ArrayList<View>
    get() {
        val children = arrayListOf<View>()
        for(index in 0 until childCount) {
            getChildAt(index)?.let { children.add(it) }
        }
        return children
    }
    set(value) {}

fun Tools.NewToast(context: Context, msg: String, delay: Long = 1250) {
    // The delay must lie within 100..3500 ms. Outside that range it only prints a message and no
    // toast is shown.
    if(delay > 3500) {
        println("delay的时间不能超过 Toast.LENGTH_LONG 的时长")
        return
    }
    if(delay < 100) {
        println("delay的时间不能少于Toast显示的动画时长")
        return
    }
    val toast = Toast.makeText(context, "", Toast.LENGTH_LONG)
    toast.setText(msg)
    toast.show()
    // The toast is made LONG so that cancelling it after delay ms decides how long it stays.
    Timer("toast", false).schedule(object : TimerTask() {
        override fun run() {
            toast.cancel()
        }
    }, delay)
}

var String.fileName: String
    get() {
        val splitPathArray = this.split("/")
        // Returns the text after the last slash. A string with no slash is returned whole.
        return splitPathArray.last()
    }
    set(value) {}
