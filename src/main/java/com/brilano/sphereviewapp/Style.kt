/*
 * Models a response of code, msg and a StyleData list, which the nested Deserializer builds from
 * raw JSON through Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Style(var code: String, var msg: String,val data: List<StyleData>) {

    // deserializer for parsing a Style response
    class Deserializer : ResponseDeserializable<Style> {
        override fun deserialize(content: String): Style = Gson().fromJson(content, Style::class.java)
    }
}
