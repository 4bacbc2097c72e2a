/*
 * Holds a response's code, message and nested data; Fuel passes the body text to Deserializer,
 * which Gson maps onto these fields.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSphereView(val code: String="",val msg: String="",var data: UserSphereViewData) {
    class Deserializer : ResponseDeserializable<UserSphereView> {
        override fun deserialize(content: String): UserSphereView {
            return Gson().fromJson(content, UserSphereView::class.java)
        }
    }
}
