/*
 * Exposes session values as properties of a base Fragment, backed by the host activity's private
 * SharedPreferences file: a token, a cached login name and password, a user name, an avatar and
 * cached coordinates. Every getter goes through readStr and every setter through save, so the
 * properties stay in step with what is stored. String setters write null as an empty string, so
 * reading after setting null gives "" rather than null. Both helpers dereference activity with !!,
 * so the properties work only while the fragment is attached.
 */
package com.brilano.sphereviewapp.fragment

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

open class BaseFragmet :Fragment(),GetSelectImages{

    /**
     * The file name used by both readStr and save; changing it would hide every value already
     * saved under the old name.
     */
    val PREFS_NAME = "MyPrefsFile"
    /**
     * The same key as TOKEN below, the one that login writes.
     */
    var token:String?
        get() {
            return readStr("TOKEN")
        }
        set(value) {
            save("TOKEN",value ?: "")
        }
    /**
     * Renamed on the JVM to tokenOf because the token property's accessor already compiles to
     * getToken; Kotlin code still calls getToken().
     */
    @JvmName("tokenOf") fun getToken() = token


    var LOGIN_CACHE_NAME:String?
        get() {
            return readStr("LOGIN_CACHE_NAME")
        }
        set(value) {
            save("LOGIN_CACHE_NAME",value ?: "")
        }


    var LOGIN_CACHE_PW:String?
        get() {
            return readStr("LOGIN_CACHE_PW")
        }
        set(value) {
            save("LOGIN_CACHE_PW",value ?: "")
        }
    /**
     * Returns null only when the key was never saved; a key saved through a setter with null comes
     * back as "".
     */
    fun readStr( key:String):String?{
        var  str: String? = null
        var  localSharedPreferences: SharedPreferences? = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            // 从SharedPreferences读取参数，默认为空值
            str = localSharedPreferences.getString(key, null)
        }
        return str
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a readStr
     * right after a save already sees the new value.
     */
    fun save( key:String,str:String){
        var  localSharedPreferences: SharedPreferences? = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            // 获得对SharedPreferences进行读写的对象
            val localEditor = localSharedPreferences.edit()

            if (localEditor != null) {
                // 把参数存储到SharedPreferences中
                localEditor.putString(key, str)
                // 提交数据
                localEditor.apply()

            }
        }
    }
    /**
     * Reads and writes the same "TOKEN" entry as token, so the two properties are interchangeable.
     */
    var TOKEN:String?
        get() {
            return readStr("TOKEN")
        }
        set(value) {
            save("TOKEN",value ?: "")
        }
    @JvmName("TOKENOf") fun getTOKEN() = TOKEN

    var USER_NAME:String?
        get() {
            return readStr("USER_NAME")
        }
        set(value) {
            save("USER_NAME",value ?: "")
        }

    var AVATAR:String?
        get() {
            return readStr("AVATAR")
        }
        set(value) {
            save("AVATAR",value ?: "")
        }

    /**
     * Looks up the platform dimension by name and returns its size in pixels, or 0 when
     * getIdentifier finds no such resource.
     */
    open fun getNativeBarHeight(): Int {
        val resourceId: Int
        var height = 0
        resourceId = resources!!.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            height = resources!!.getDimensionPixelSize(resourceId)
        }
        return height
    }
    /**
     * The JvmName keeps this getter from clashing with getNativeBarHeight on the JVM.
     */
    @get:JvmName("nativeBarHeightOf") val nativeBarHeight get() = getNativeBarHeight()

    /**
     * Stored as text: setting 120.5f writes "120.5" and reads back 120.5f; setting null writes
     * "null", which toFloatOrNull turns back into null, as it does for a missing key.
     */
    var cache_Lng:Float?
        get() {
            var  str = readStr("Cache_Lng")
            var  lng = str?.toFloatOrNull()
            return  lng
        }
        set(value) {
            save("Cache_Lng",value.toString())
        }
    /**
     * Same text round trip as cache_Lng, under the Cache_Lat key.
     */
    var cache_Lat:Float?
        get() {
            var  str = readStr("Cache_Lat")
            var  lat = str?.toFloatOrNull()
            return  lat
        }
        set(value) {
            save("Cache_Lat",value.toString())
        }

}
