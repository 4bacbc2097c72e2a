/*
 * Builds the multipart body for an upload from the file at filepath, with the content type set to
 * video/mp4.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request

import java.io.File

internal class UploadVideoFileProvider(private val filepath: String): (Request) -> FileDataPart
{
	override fun invoke(request: Request): FileDataPart {
		return FileDataPart(File(filepath), contentType = "video/mp4")
	}
}
