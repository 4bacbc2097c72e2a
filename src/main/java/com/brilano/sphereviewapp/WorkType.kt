/*
 * Holds a response's code, message and list of category entries, which Gson builds as WorkTypeData
 * objects from the body text.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class WorkType(var code: String, var msg: String, val data: List<WorkTypeData>){
    class Deserializer : ResponseDeserializable<WorkType> {
        override fun deserialize(content: String): WorkType {
            return Gson().fromJson(content, WorkType::class.java)
        }
    }
}
