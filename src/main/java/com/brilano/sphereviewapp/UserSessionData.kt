/*
 * Holds a user's profile fields and counts, with defaults for every field. Its own Deserializer
 * lets Fuel parse a body that contains only this object, without the UserSession wrapper.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSessionData(
    var phone: String = "",
    var areatext: String = "",
    val packagename: String = "",
    val createddt: String = "",
    val dec: String = "",
    val user_followcount: Int = 0,
    val user_fanscount: Int = 0,
    val avatar: String = ""
) {
    class Deserializer : ResponseDeserializable<UserSessionData> {
        override fun deserialize(content: String): UserSessionData {
            // Gson maps JSON keys to these property names exactly, including the underscores in
            // user_followcount and user_fanscount.
            return Gson().fromJson(content, UserSessionData::class.java)
        }
    }
}
