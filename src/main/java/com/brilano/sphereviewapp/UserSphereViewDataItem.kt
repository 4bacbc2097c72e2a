/*
 * Describes one list entry, which is parsed alone by Deserializer or filled directly by Gson when
 * it sits inside a list.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Gson matches JSON keys to these exact names, and because there is no no-argument constructor,
 * absent keys give null or zero rather than these defaults.
 */
data class UserSphereViewDataItem(var full_icon_src: String?, var pano_name: String = "",
                                  var seecount: Int = 0, var praisecount: Int = 0,
                                  var pano_id: Int?, var user_nickname: String? = "",
                                  var nickname: String? = "", var icon_src: String? = ""
                                 ) {
    class Deserializer : ResponseDeserializable<UserSphereViewDataItem> {
        override fun deserialize(content: String): UserSphereViewDataItem {
            return Gson().fromJson(content, UserSphereViewDataItem::class.java)
        }
    }
}
