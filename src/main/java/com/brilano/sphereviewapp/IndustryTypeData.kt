/*
 * Holds one industry type record, with its code, type, name and sort value, and lets Fuel turn a
 * JSON response body into it through Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * 行业类型数据结构
 */
data class IndustryTypeData(
    val tagid: Int, //行业编码
    val type: Int,
    val tagname: String, //行业名称
    val sort: Int,
) {
    class Deserializer : ResponseDeserializable<IndustryTypeData> {
        /**
         * Parses the whole body as one object, not as a list.
         */
        override fun deserialize(content: String): IndustryTypeData? = Gson().fromJson(content, IndustryTypeData::class.java)
    }
}
