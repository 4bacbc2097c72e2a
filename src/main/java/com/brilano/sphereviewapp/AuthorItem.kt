/*
 * Describes one author entry, and every field is nullable, so absent JSON keys come back as null.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * There is no no-argument constructor, so Gson creates the object without calling this one and
 * leaves unset fields null.
 */
data class AuthorItem(var avatar: String? = null,
                    var nickname: String? = null,
                    var seecount: Int?,
                    var praisecount: Int?,
                    var panonum: Int?,
                    var user_id: Int?){
    class Deserializer : ResponseDeserializable<AuthorItem> {
        override fun deserialize(content: String) : AuthorItem = Gson().fromJson(content,AuthorItem::class.java)
    }
}
