package com.brilano.sphereviewapp.Activity._new

import android.view.View
import com.brilano.sphereviewapp.TitleBar

/**
 * Title bar text action that passes sending on to checkArticleData.
 */
class SendAction(text: String, val activity: CreateArticActivity) : TitleBar.TextAction(text) {
    override fun performAction(view: View) {
        activity.checkArticleData()
    }
}
