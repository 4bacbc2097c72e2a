/*
 * On the UI thread, shows the uploaded cover via Glide from its full URL and stores both URLs on
 * the activity.
 */
package com.brilano.sphereviewapp.Activity.manager.create

import com.bumptech.glide.Glide

class UploadCoverUpdateRunnable(

    val owner: UploadCoverHandler,
    val coverFullUrl: String,
    val coverUrl: String

) : Runnable {

    override fun run() {
        Glide.with(owner.activity).load(coverFullUrl).into(owner.activity.cover_imageView)
        owner.activity.coverUrl = coverUrl
        owner.activity.coverFullUrl = coverFullUrl
    }
}
