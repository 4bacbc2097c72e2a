/*
 * Models the industry-type reply, with code, msg and IndustryTypeData entries, which Fuel parses
 * from JSON through Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * None of the parameters has a default, so Gson creates the object without calling this
 * constructor and absent keys leave fields null.
 */
data class IndustryType(var code: String,
                         var msg: String,
                         val data: List<IndustryTypeData>){
    class Deserializer : ResponseDeserializable<IndustryType> {
        override fun deserialize(content: String) : IndustryType = Gson().fromJson(content,IndustryType::class.java)
    }
}
