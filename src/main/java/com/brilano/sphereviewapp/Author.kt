/*
 * Models a JSON reply holding code, msg and a list of AuthorItem entries, which Fuel parses
 * through the nested Gson Deserializer.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Author(val code: String = "",
                    val msg: String = "",
                    val data: ArrayList<AuthorItem>){
    class Deserializer : ResponseDeserializable<Author> {
        /**
         * Builds a new Gson instance on each call.
         */
        override fun deserialize(content: String) : Author = Gson().fromJson(content,Author::class.java)
    }
}
