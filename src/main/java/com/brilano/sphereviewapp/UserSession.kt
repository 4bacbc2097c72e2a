/*
 * Models a response holding a status code, a message and nested user data. Fuel hands the response
 * body text to Deserializer, which parses it with Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSession(
    val code: String = "",
    val msg: String = "",
    val data: UserSessionData
){
    class Deserializer : ResponseDeserializable<UserSession> {
        override fun deserialize(content: String): UserSession {
          // A new Gson instance is created for each response that is parsed.
          return  Gson().fromJson(content, UserSession::class.java)
        }
    }
}
