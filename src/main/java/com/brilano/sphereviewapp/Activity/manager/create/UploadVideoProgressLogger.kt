package com.brilano.sphereviewapp.Activity.manager.create

object UploadVideoProgressLogger : (Long, Long) -> Unit {

    // Prints the upload progress as a percentage of bytes sent
    override fun invoke(done: Long, total: Long) {
        // Example: 512 of 2048 bytes prints go->25; the fraction is truncated.
        val loaded = (done.toFloat() / total * 100).toInt()
        println("go->$loaded")
    }
}
