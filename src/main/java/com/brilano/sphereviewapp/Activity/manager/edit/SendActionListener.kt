package com.brilano.sphereviewapp.Activity.manager.edit

import android.view.View
import com.brilano.sphereviewapp.TitleBar

/**
 * Title bar text action that passes sending on to checkArticleData.
 */
class SendActionListener(s: String, val activity: NewsEditActivity) : TitleBar.TextAction(s) {
    override fun performAction(view: View) {
        activity.checkArticleData()
    }
}
