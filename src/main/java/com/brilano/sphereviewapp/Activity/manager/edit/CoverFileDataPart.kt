/*
 * Wraps a file path as a function Fuel can call to get an image/jpeg multipart file part.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request

import java.io.File

class CoverFileDataPart(private val filepath: String): (Request)->FileDataPart {
    /**
     * Ignores the request argument.
     */
    override fun invoke(request: Request): FileDataPart {
        return FileDataPart(
            File(filepath),
            contentType = "image/jpeg"
        )
    }
}
