/*
 * Holds the access token, avatar and nickname from a login. Login nests it as its data, and its
 * own Deserializer parses standalone JSON with Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class LoginData(
    var access_token: String = "", //access_token
    var avatar: String = "",       //头像
    val nickname: String = "",     //昵称
) {
    class Deserializer : ResponseDeserializable<LoginData> {
        override fun deserialize(content: String): LoginData = Gson().fromJson(content, LoginData::class.java)
    }
}
