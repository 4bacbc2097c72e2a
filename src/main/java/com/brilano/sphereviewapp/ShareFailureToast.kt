/*
 * Shows a short toast saying sharing failed because the cover download failed. It is posted to the
 * UI thread by ShareWeiboResultHandler.
 */
package com.brilano.sphereviewapp

import android.widget.Toast

class ShareFailureToast (val owner: ShareWeiboResultHandler): Runnable {
    override fun run() {
        Toast.makeText(
            owner.activity,
            "分享中出错，封面下载失败。",
            Toast.LENGTH_SHORT
        ).also {
            it.show()
        }
    }
}
