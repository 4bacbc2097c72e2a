/*
 * Builds, on each call, a Fuel file part for the stored path, labelled as MP4 video.
 */
package com.brilano.sphereviewapp.Activity._new

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import java.io.File

class FilePartProvider(private val filepath: String):
    (Request) -> FileDataPart {
    override fun invoke(req: Request): FileDataPart {
        // The request argument is unused.
        val file = File(filepath)
        return FileDataPart(file, contentType = "video/mp4")
    }
}
