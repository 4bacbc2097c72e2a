package com.brilano.sphereviewapp.Activity.manager.edit

internal object UploadVideoProgress: (Long, Long) -> Unit
{
	// Prints the upload progress as a percentage
	override fun invoke(done: Long, total: Long) {
		// Example: done 512, total 2048 prints go->25; toInt truncates the fraction.
		println("go->${(done.toFloat() / total * 100).toInt()}")
	}
}
