/*
 * Prints the uploaded video URL to stdout, then hands it to the owning handler's callback.
 */
package com.brilano.sphereviewapp.Activity.manager.create

class UploadVideoUrlRunnable(
    val owner: UploadVideoHandler,
    val videoUrl: String
) : Runnable {

    override fun run() {
        println(videoUrl)
        owner.callback(videoUrl)
    }
}
