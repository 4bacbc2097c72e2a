/*
 * Logs upload progress as a whole percentage, so 512 of 2048 prints go->25.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

object UploadProgressLogger : (Long, Long) -> Unit{
    override fun invoke(done: Long, total: Long) {
        println("go->${((done.toFloat()/total)*100).toInt()}")
    }

}
