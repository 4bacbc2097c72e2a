/*
 * Holds one system tag, which its Deserializer fills from JSON through Gson; because every
 * property has a default, keys missing from the JSON leave 0 or empty text.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class SystemTagData(var id:Int = 0,
                    var text:String = "",
                    var newvalue:Int = 0,
                var parentid:Int = 0) {
    // deserializer for parsing a SystemTagData response
    class Deserializer : ResponseDeserializable<SystemTagData> {
        override fun deserialize(content: String): SystemTagData = Gson().fromJson(content, SystemTagData::class.java)
    }
}
