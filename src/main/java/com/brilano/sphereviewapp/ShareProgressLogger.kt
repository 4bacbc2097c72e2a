package com.brilano.sphereviewapp

/**
 * Prints download progress as bytes and a percent. For example, 512 of 2048 prints 25.0 %, and a
 * total of 0 prints NaN or Infinity.
 */
object ShareProgressLogger: (Long, Long) -> Unit {
    override fun invoke(progress: Long, total: Long) {
        println("Bytes downloaded ${progress} / ${total} (${progress.toFloat() / total * 100} %)")
    }
}
