/*
 * Wraps a tag response as code, msg and one TagData; its Deserializer parses the whole nested JSON
 * in one Gson call.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Tags(var code: String,
           var msg:String,
              var data:TagData) {
    // deserializer for parsing a Tags response
    class Deserializer : ResponseDeserializable<Tags> {
        override fun deserialize(content: String): Tags = Gson().fromJson(content, Tags::class.java)
    }
}
