/*
 * Models the banner reply, which lists BannarData entries and is parsed by Fuel through Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Because data has no default, Gson creates the object without calling this constructor, so the
 * defaults for code and msg are not applied.
 */
data class Banner(val code: String = "",
                  val msg: String = "",
                  var data: List<BannarData>){
    class Deserializer : ResponseDeserializable<Banner>{
        override fun deserialize(content: String) : Banner = Gson().fromJson(content,Banner::class.java)
    }
}
