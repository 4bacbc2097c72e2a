/*
 * Holds one tag record (id, owning user id, name, sort order) and lets Fuel turn a JSON response
 * body into it through Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class customizetagData (
    val tagid: Int,
    val user_id: Int,
    val tagname: String,
    val sort: Int
) {
    class Deserializer: ResponseDeserializable<customizetagData> {
        override fun deserialize(content: String): customizetagData =
            Gson().fromJson(content, customizetagData::class.java)
    }
}
