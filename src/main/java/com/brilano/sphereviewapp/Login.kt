/*
 * Models a login response: a status code, a message and nested LoginData, which its Deserializer
 * fills from the JSON body through Gson.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * 登录相关数据结构
 */
data class Login(
    val code: Int,
    val msg: String = "",
    val data: LoginData

) {
    class Deserializer : ResponseDeserializable<Login> {
        override fun deserialize(content: String): Login = Gson().fromJson(content, Login::class.java)
    }
}
