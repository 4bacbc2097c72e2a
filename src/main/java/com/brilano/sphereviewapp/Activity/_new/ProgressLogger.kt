/*
 * Prints progress as a truncated percent: current 50, total 200 prints go->25.
 */
package com.brilano.sphereviewapp.Activity._new

object ProgressLogger : (Long, Long) -> Unit {
    override fun invoke(current: Long, total: Long) {
        val progress = (current.toFloat() / total * 100).toInt()
        println("go->$progress")
    }
}
