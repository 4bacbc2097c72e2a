/*
 * Prints upload percent as done over total times 100, truncated.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

object PhotoUploadProgress: (Long, Long)->Unit {
    override fun invoke(done: Long, total: Long) {
        println("go->${(done.toFloat() / total.toFloat() * 100).toInt()}")
    }
}
