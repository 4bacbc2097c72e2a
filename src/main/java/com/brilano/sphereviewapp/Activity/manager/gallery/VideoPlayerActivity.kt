/*
 * Shows a full-screen video player. On creation it draws the layout under a transparent status bar
 * and styles the title bar. It then moves the title bar down by the native bar height and plays
 * the url extra when one is given. Playback follows the lifecycle: it starts on resume, pauses on
 * pause, and the player is released before the activity is destroyed.
 */
package com.brilano.sphereviewapp.Activity.manager.gallery

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.halilibo.bvpkotlin.BetterVideoPlayer

class VideoPlayerActivity: NavigationActivity() {
    fun loadView() {
        // When hasKitKat() holds but hasLollipop() does not, the status bar is only made
        // translucent. From Lollipop on, translucency is cleared and the window draws a
        // transparent status bar itself.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            this.setImmersive(true)
        }
        // This runs on every version and replaces the flags set above. It drops LAYOUT_STABLE and
        // adds the light status bar flag, which gives dark status bar icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setTitleColor(Color.parseColor("#333333"))
        titlebar.setActionTextColor(Color.parseColor("#333333"))
        titlebar.setLeftVisible(true)
        titlebar.setLeftText("返回")
        titlebar.setLeftTextColor(Color.parseColor("#333333"))
        titlebar.setLeftImageResource(R.drawable.back_icon_blue)
        titlebar.setTitle("媒体")
        titlebar.setDividerColor(Color.parseColor("#47232323"))
        titlebar.setLeftClickListener{
            finish()
        }
        titlebar.setActionTextColor(Color.parseColor("#333333"))


        val constraintSet = ConstraintSet()
        // ConstraintSet.clone requires every child to have an id, so children without one get a
        // generated id first.
        val children = findViewById<ConstraintLayout>(R.id.view).getChildren()
        children.forEach {
            if (it.id == View.NO_ID)
                it.id = View.generateViewId()
        }
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))
        // The title bar's top is pinned to the parent top with a margin of getNativeBarHeight(),
        // because the layout is now drawn under the status bar.
        constraintSet.connect(titlebar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.view))

        // A missing extra becomes an empty string, and then no source or autoplay is set on the
        // player.
        val source = intent.getStringExtra("url") ?: ""
        if(source.length > 0)
        {
            findViewById<BetterVideoPlayer>(R.id.player).setSource(Uri.parse(source))
            findViewById<BetterVideoPlayer>(R.id.player).setAutoPlay(true)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_player_activity)
        loadView()
    }
    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so playback is started each time the screen becomes
        // visible.
        findViewById<BetterVideoPlayer>(R.id.player).start()

    }

    override fun onPause() {
        super.onPause()
        findViewById<BetterVideoPlayer>(R.id.player).pause()
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy(), while findViewById can still reach it.
        findViewById<BetterVideoPlayer>(R.id.player).release()
        super.onDestroy()
    }
}
