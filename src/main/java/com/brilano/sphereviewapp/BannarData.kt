/*
 * Holds one banner image URL read from JSON.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Every parameter has a default, which gives Gson a no-argument constructor, so a missing key
 * keeps the default.
 */
data class BannarData(var full_imgurl: String = ""){
    class Deserializer : ResponseDeserializable<BannarData> {
        override fun deserialize(content: String) : BannarData = Gson().fromJson(content,BannarData::class.java)
    }
}
