/*
 * Groups a response's system and custom tag lists; the nested Deserializer has Gson build both
 * lists and their elements from JSON.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class TagData(
    var systemtag: List<SystemTagData>,
    var customizetag:List<customizetagData>
    ) {
    // deserializer for parsing a TagData response
    class Deserializer : ResponseDeserializable<TagData> {
        override fun deserialize(content: String): TagData = Gson().fromJson(content, TagData::class.java)
    }
}
