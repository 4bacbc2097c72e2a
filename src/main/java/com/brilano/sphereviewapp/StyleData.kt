/*
 * Holds one style entry; the nested Deserializer builds it from a JSON string through Gson, which
 * matches JSON keys to field names.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class StyleData(
    val id: Int,
    val name: String,
    val sort: Int,
    val created: String
){
    // deserializer for parsing a StyleData response
    class Deserializer : ResponseDeserializable<StyleData> {
        override fun deserialize(content: String): StyleData = Gson().fromJson(content, StyleData::class.java)
    }
}
