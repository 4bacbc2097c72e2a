/*
 * Gives every subclassed screen a portrait-only, title-less window plus shared helpers: paths
 * under the app's external files directory and internal cache, keyboard dismissal on outside taps,
 * and key-value storage in one private preferences file. TOKEN, USER_NAME, AVATAR and the cached
 * coordinates all go through readStr and save, so an empty stored string reads back as null. Path,
 * time and inset properties are computed on each read, and assigning to them has no effect.
 */
package com.brilano.sphereviewapp.Activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

open class BaseActivity: AppCompatActivity() {

    /**
     * Every read and save helper below opens this same preferences file, so keys share one
     * namespace across all subclasses.
     */
    private val prefs_name = "MyPrefsFile"

    override fun onCreate(savedInstanceState: Bundle?) {
        // 强制竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    open var MY_CACHE_PATH: String
        get() {
            // 获取应用的私有目录
            val privateDir = getExternalFilesDir(null)

            // 在私有目录中创建缓存文件夹
            val photoDir = File(privateDir?.absolutePath + "/cache")
            // Creates the cache folder on first access so callers can write into the returned path
            // straight away.
            if (!photoDir.exists()){
                photoDir.mkdirs()
            }

            // 获取缓存文件夹的路径
            return getExternalFilesDir(null)?.absolutePath + "/cache"
        }
        set(value) {}
    /**
     * Renamed on the JVM because the property getter already takes the name getMY_CACHE_PATH.
     */
    @JvmName("myCachePath") fun getMY_CACHE_PATH() = MY_CACHE_PATH

    /**
     * 点击其他部分时收起键盘，只针对 editText
     */
    fun isShouldHideKeyboard(@NonNull v: View, @NonNull event: MotionEvent): Boolean{
        // Bounds come from the view's window position, and the comparisons are strict, so a touch
        // exactly on an edge counts as outside: left 100 and width 200 give right 300, so x = 300
        // returns true.
        if ( v is EditText ){
            val l = intArrayOf(0, 0)
            v.getLocationInWindow(l)
            val left: Int = l[0]
            val top: Int = l[1]
            val bottom: Int = top + v.getHeight()
            val right: Int = left + v.getWidth()
            // 判断点击的坐标是否在 editText 的区域内
            if (event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom) {
                // 点击的是 editText 的区域
                return false
            } else {
                return true
            }
        }
        // Views that are not an EditText never ask to hide the keyboard.
        return false
    }

    fun hideKeyboard(token: IBinder?) {
        token?.let {
            val im = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    open var CACHE_PATH: String
        get() {
            return cacheDir.absolutePath
        }
        set(value) {}

    open var CONFIG_PATH: String
        get() {
            // 获取应用的私有目录
            val privateDir = getExternalFilesDir(null)

            // 确保私有目录存在
            val photoDir = File(privateDir?.absolutePath + "/")
            if (!photoDir.exists()){
                photoDir.mkdirs()
            }

            // 获取配置文件的路径
            return getExternalFilesDir(null)?.absolutePath + "/"
        }
        set(value) {}

    fun readStr(key: String): String? {
        val sharedPrefs = getSharedPreferences(prefs_name, MODE_PRIVATE)
        val str: String? = sharedPrefs?.getString(key, null)
        // An empty stored value is reported as null, which is how the nullable setters below clear
        // a key by saving "".
        return if (str?.length == 0) null else str
    }

    fun save(key: String, str: String) {
        val sharedPrefs = getSharedPreferences(prefs_name, MODE_PRIVATE)
        sharedPrefs?.edit()?.putString(key, str)?.apply()
    }

    fun readInt(key: String): Int {
        val sharedPrefs = getSharedPreferences(prefs_name, MODE_PRIVATE)
        return sharedPrefs.getInt(key, 0)
    }

    fun save(key: String, value: Int) {
        val sharedPrefs = getSharedPreferences(prefs_name, MODE_PRIVATE)
        sharedPrefs?.edit()?.putInt(key, value)?.apply()
    }

    fun getStringList(key: String): ArrayList<String> {
        val sharedPrefs = getSharedPreferences(prefs_name, MODE_PRIVATE)
        val str: String? = sharedPrefs.getString(key, "")
        // Lists are joined with "||", so a null list, an empty list and a list holding one empty
        // string all read back empty, and an item containing "||" comes back as two items.
        return if (str == null || str == "") ArrayList()
        else ArrayList(str.split("||"))
    }

    fun saveStringList(key: String, datas: ArrayList<String>?) {
        val sharedPrefs = getSharedPreferences(prefs_name, MODE_PRIVATE)
        sharedPrefs?.let {
            val editor = it.edit()
            if (datas === null) {
                editor.putString(key, "")
                editor.apply()
                return
            }
            // Example: ["a","b","c"] becomes "a||b||c", with no separator after the last item.
            var str = ""
            for ((i, data) in datas.withIndex()) {
                str += data
                if (i < datas.size - 1) str += "||"
            }
            editor?.putString(key, str)
            editor?.apply()
        }
    }

    open var now: String
        get(): String {
            // Uses the device's default time zone and locale at each read.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return dateFormat.format(Date())
        }
        set(value: String){}

    open var Top_Inset: Int
        get(): Int {
            // From API 30 the top system-bar inset is taken even while the bars are hidden; older
            // versions use the status bar height resource, or 0 if it is absent.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowInsets = windowManager.currentWindowMetrics.windowInsets
                val insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

                insets.top
            } else {
                // Before API 30 this is the status bar's height, the platform's own dimension.
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
            }
        }
        set(value: Int) {}

    var TOKEN: String?
        get() = readStr("TOKEN")
        set(value) { this.save("TOKEN", value ?: "") }
    /**
     * Distinct JVM names keep these functions from clashing with the TOKEN property's own
     * accessors.
     */
    @JvmName("tokenOf") fun getTOKEN() = TOKEN
    @JvmName("tokenTo") fun setTOKEN(value: String?) { TOKEN = value }

    var USER_NAME: String?
        get() = readStr("USER_NAME")
        set(value) { this.save("USER_NAME", value ?: "") }

    var AVATAR: String?
        get() = readStr("AVATAR")
        set(value) { this.save("AVATAR", value ?: "") }

    /**
     * A null value is saved as the text "null", which toFloatOrNull turns back into null on read.
     */
    var Cache_Lng: Float?
        get() = readStr("Cache_Lng")?.toFloatOrNull()
        set(value) { this.save("Cache_Lng", value.toString()) }

    var Cache_Lat: Float?
        get() = readStr("Cache_Lat")?.toFloatOrNull()
        set(value) { this.save("Cache_Lat", value.toString()) }

}
