package com.brilano.sphereviewapp.Activity.manager.create

import android.widget.Toast

class UploadCoverErrorRunnable(
    val owner: UploadCoverHandler
) : Runnable {

    /**
     * Long toast on the handler's activity when the cover upload fails.
     */
    override fun run() {
        Toast.makeText(owner.activity, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
    }
}
