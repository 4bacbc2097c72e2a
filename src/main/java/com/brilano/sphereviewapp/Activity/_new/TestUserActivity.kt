/*
 * Shows a user screen with a see-through status bar and dark status-bar icons, and adds
 * NewUserFragment into the R.id.content container. openWebview launches NewNewsPreviewActivity for
 * a given URL through Tools.
 */
package com.brilano.sphereviewapp.Activity._new

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment._new.NewUserFragment

class TestUserActivity: NavigationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_user_activity)
        initView()
        val root = findViewById<ConstraintLayout>(R.id.content)
        supportFragmentManager.beginTransaction().apply {
            // The fragment is added under the tag "new_user_fragment", so it can be found again
            // later with findFragmentByTag.
            add(R.id.content, NewUserFragment(), "new_user_fragment")
            commit()
        }
    }

    fun initView() {
        //沉浸式样式
        when {
            // Only one branch runs. Versions from KitKat up to but not including Lollipop get a
            // translucent status bar flag. Lollipop and later clear the translucent flags and draw
            // a transparent status bar themselves. On older versions nothing changes here.
            hasKitKat() && !hasLollipop() -> {
                //4.4 全透明状态栏
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            hasLollipop() -> {
                //5.0及以上 透明状态栏
                window.apply {
                    clearFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    )
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    setStatusBarColor(Color.TRANSPARENT)
                }
                setImmersive(true)
            }
        }
        // This assignment replaces the flags set above instead of adding to them, so the layout
        // stays behind the status bar and the status-bar icons are dark.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    fun openWebview(url: String) {
        val intent = Intent(this, NewNewsPreviewActivity::class.java)
        intent.putExtra("url" , url)
        Tools.startActivityForResult(false, this, intent)
    }
}
