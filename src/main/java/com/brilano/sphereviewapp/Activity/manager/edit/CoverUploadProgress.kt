/*
 * Prints the upload percent; for example, 512 of 2048 bytes prints go->25.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

object CoverUploadProgress: (Long, Long)->Unit {
    override fun invoke(done: Long, total: Long) {
        println("go->${(done.toFloat() / total.toFloat() * 100).toInt()}")
    }
}
