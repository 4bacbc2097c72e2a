/*
 * Title bar text action that runs the activity's article data check when tapped.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.view.View
import com.brilano.sphereviewapp.TitleBar

class ArticleSaveAction(s:String, val activity: VideoEditActivity) : TitleBar.TextAction(s){
    override fun performAction(view: View) {
        activity.checkArticleData()
    }
}
