/*
 * Holds a count and a list of items, filled by Gson either directly or as the data field nested
 * inside UserSphereView.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserSphereViewData(var count: Int = 0, var list: List<UserSphereViewDataItem>) {
    class Deserializer : ResponseDeserializable<UserSphereViewData> {
        override fun deserialize(content: String): UserSphereViewData {
            return Gson().fromJson(content, UserSphereViewData::class.java)
        }
    }
}
