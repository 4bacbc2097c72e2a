/*
 * Wraps small shared helpers: activity navigation with a right-to-left slide, a main-thread
 * debounce wrapper, and extension properties that turn counts and "T"-separated timestamps into
 * display text. Each navigation helper starts the target activity, optionally finishes the caller,
 * and then sets the transition. Every extension property is computed from its receiver, and its
 * setter discards the value. Functions marked with JvmName wrap some of these properties as plain
 * functions.
 */
package com.brilano.sphereviewapp

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

object Tools {

    fun jumpToOtherAcitvity(isFinishSelf: Boolean, activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        if (isFinishSelf)
            activity.finish()
        // Called after startActivity and finish so that the slide applies to this switch instead
        // of the default animation.
        activity.overridePendingTransition(
            R.anim.in_from_right,R.anim.out_to_left
        )
    }

    fun startActivityForResult(
        isFinishSelf: Boolean,
        activity: Activity,
        intent: Intent,
        requestCode: Int = 0
    ) {
        // requestCode defaults to 0 when the caller does not give one.
        activity.startActivityForResult(
            intent,
            requestCode
        )
        if (isFinishSelf)
            activity.finish()
        activity.overridePendingTransition(
            R.anim.in_from_right,R.anim.out_to_left
        )
    }

    /**
     * Each returned function keeps its own handler and pending task. Every call cancels the
     * pending task and schedules a new one, so only the last call runs. For example, calls at 0,
     * 200 and 400 ms with the default delay run the callback once, at 900 ms, with the third
     * param.
     */
    fun<T>debounceOnMainThread(delayMs: Long = 500L, callback: (param: T)->Unit
    ): (param: T) -> Unit {
        // 用于在主线程上发送延迟任务
        val handler = Handler(Looper.getMainLooper())
        // Captured by the returned lambda so each call can find and cancel the task scheduled by
        // the previous call.
        var runnable: Runnable? = null

        return { param: T ->
            // 取消之前发送的延迟任务（如果存在）
            runnable?.let {
                handler.removeCallbacks(it)
            }

            // 创建新的延迟任务，并在延迟后执行回调
            runnable = Runnable {
                callback(param)
            }

            // 发送延迟任务
            handler.postDelayed(runnable!!, delayMs)
        }
    }

    // 数字显示格式（以下属性的赋值均被忽略）
    var Int.textReading: String
        get() {
            // The comparisons are strict. For example, 12345 becomes "1.23w", 1500 becomes
            // "1.50k", and exactly 1000 stays "1000". String.format uses the default locale, so
            // the decimal mark can vary.
            return if (this > 10000) {
                "${String.format("%.2f",this / 10000f)}w"
            } else if (this > 1000)  {
                "${String.format("%.2f",this / 1000f)}k"
            }else {
                "$this"
            }
        }
        set(value) {}
    /**
     * Exposes the Int property to Java callers as textReadingOf.
     */
    @JvmName("textReadingOf") fun getTextReading(n: Int) = n.textReading
    /**
     * Uses the same thresholds as the Int version, but the value is converted to Float, so very
     * large Longs lose precision.
     */
    var Long.textReading: String
        get() {
            return if (this > 10000) {
                "${String.format("%.2f",this / 10000f)}w"
            } else if (this > 1000)  {
                "${String.format("%.2f",this / 1000f)}k"
            }else {
                "$this"
            }
        }
        set(value) {}
    var Int.kmTextReading: String
        get() {
            // Only the "k" suffix applies here, so 25000 becomes "25.00k".
            return if (this > 1000)  {
                "${String.format("%.2f",this / 1000f)}k"
            }else {
                "$this"
            }
        }
        set(value) {}
    @JvmName("kmTextReadingOf") fun getKmTextReading(n: Int) = n.kmTextReading
    var Long.kmTextReading: String
        get() {
            return if (this > 1000)  {
                "${String.format("%.2f",this / 1000f)}k"
            }else {
                "$this"
            }
        }
        set(value) {}
    var String.int: Int
        get() {
            // Text that is not a valid Int, such as "12a" or an out-of-range number, gives 0.
            return this.toIntOrNull()?:0
        }
        set(value) {}


    //获取年月日
    var String.yyyymmdd: String
        get() {
            // Text with no "T" is returned unchanged. Otherwise the part before the first "T" is
            // split on "-", and exactly three fields become a年b月c日; any other count returns the
            // part unchanged.
            return if (!this.contains("T")){
                this
            }else{

                val allDate = this.split("T").first()
                if (!allDate.contains("-")){
                    allDate
                }else{
                    val list = allDate.split("-")
                    if (list.size != 3) allDate else {
                        "${list[0]}年${list[1]}月${list[2]}日"
                    }
                }
            }
        }
        set(value) {}
    @JvmName("yyyymmddOf") fun getYyyymmdd(s: String) = s.yyyymmdd
    var String.hhmmss: String
        get() {
            return if (!this.contains("T")) this else {
                // Takes the part after the last "T". A seconds field longer than two characters,
                // such as "05.123Z", is cut to its first two characters.
                val allDate = this.split("T").last()
                if (!allDate.contains(":")) allDate else {
                    val list = allDate.split(":")
                    if (list.size != 3) allDate else {
                        if (list[2].length > 2) {
                            "${list[0]}时${list[1]}分${list[2].substring(0,2)}秒"
                        } else {
                            "${list[0]}时${list[1]}分${list[2]}秒"
                        }
                    }
                }

            }
        }
        set(value) {}
    var String.yymmddhhmmss: String
        get() {
            // Joins the two with a space, so input with no "T" comes back twice.
            return "${this.yyyymmdd} ${this.hhmmss}"
        }
        set(value) {}
    var String.fileName: String
        get() {
            // Returns the text after the last "/". Input without "/" is returned whole, and a
            // trailing "/" gives an empty string.
            return this.split("/").last()
        }
        set(value) {}
}
