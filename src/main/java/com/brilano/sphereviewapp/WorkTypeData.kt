/*
 * Describes one category; Gson sets these fields from matching JSON keys, and absent keys leave
 * the numbers at zero and the name null.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class WorkTypeData(val cate_id: Int, val fk_user_id: Int, val name: String, val pano_num: Int) {
    class Deserializer : ResponseDeserializable<WorkTypeData> {
        override fun deserialize(content: String): WorkTypeData {
            return Gson().fromJson(content, WorkTypeData::class.java)
        }
    }
}
