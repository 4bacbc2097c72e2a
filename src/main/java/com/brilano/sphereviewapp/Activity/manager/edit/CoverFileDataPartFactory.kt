/*
 * Supplies the multipart file part for a cover upload, reading the file at filepath and always
 * labelling it as JPEG.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import java.io.File

class CoverFileDataPartFactory(val filepath: String): (Request)->FileDataPart{
    override fun invoke(request: Request): FileDataPart {
        // name, filename and content disposition keep their defaults
        return FileDataPart(File(filepath), contentType = "image/jpeg")
    }

}
