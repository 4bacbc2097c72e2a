/*
 * Builds a Fuel multipart part from the file at filepath, always typed video/mp4. The Request
 * argument is unused.
 */
package com.brilano.sphereviewapp.Activity.manager.create

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import java.io.File

class UploadVideoFileDataProvider(
    val filepath: String
) : (Request) -> FileDataPart {

    override fun invoke(it: Request): FileDataPart {
        return FileDataPart(File(filepath), contentType = "video/mp4")
    }
}
