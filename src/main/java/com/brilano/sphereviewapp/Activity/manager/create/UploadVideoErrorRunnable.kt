/*
 * Shows a long Toast asking the user to retry the failed video upload.
 */
package com.brilano.sphereviewapp.Activity.manager.create

import android.widget.Toast

class UploadVideoErrorRunnable(
    val owner: UploadVideoHandler
) : Runnable {

    override fun run() {
        Toast.makeText(owner.activity, "上传视频出错， 请重试。", Toast.LENGTH_LONG).show()
    }
}
