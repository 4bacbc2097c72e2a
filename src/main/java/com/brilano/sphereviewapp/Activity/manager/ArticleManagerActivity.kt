/*
 * Activity that hosts ArticleManageFragment under a styled title bar. onCreate sets the layout and
 * runs initUI, which makes the status bar translucent, styles the bar with a fixed title and pins
 * it below the system bar. It then adds the fragment into the content container.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity._new.children
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar

class ArticleManagerActivity : NavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

         setContentView(R.layout.article_manager_activity)

        // initUI runs before the fragment transaction, so the bar and its constraints are in place
        // when the fragment is added.
        initUI()




       supportFragmentManager.beginTransaction().let {
            // The fragment is added under the tag new_user_fragment, which can be used to find it
            // again through supportFragmentManager.
            it.add(R.id.content, ArticleManageFragment(),"new_user_fragment")
            it.commit()
        }

    }


    private fun initUI() {

        if (hasKitKat() && !hasLollipop()) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            // Translucent status bar
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decor = this.window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            this.window.statusBarColor = Color.TRANSPARENT



        }


        // Unlike in the base activity, the light status bar flag is set only from API 23, and this
        // assignment replaces the decor view flags set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //最低版本检测
        this.window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 设置浅色状态栏
        } //M

        val bar: TitleBar = findViewById(R.id.titleBar)

        bar.setBackgroundColor(Color.parseColor("#0064B4ff"))
        bar.setLeftTextColor(Color.WHITE)
        bar.setTitleColor(Color.BLACK)
        bar.setActionTextColor(Color.parseColor("#007aff"))
        bar.setLeftImageResource(R.drawable.back_icon_blue)
        bar.setLeftText("返回")

        bar.setTitle("文章管理")
        bar.setDividerColor(Color.GRAY)

        bar.setLeftClickListener( View.OnClickListener { finish()} )

        val set = ConstraintSet()
        val view: ConstraintLayout = findViewById(R.id.view)
        // Every child must have an id before ConstraintSet.clone, so children without one are
        // given generated ids.
        for (subView in view.children) {
            if (subView.id == View.NO_ID) {
                subView.id = View.generateViewId()
            }
        }

        set.clone(view)
        // A top margin of getNativeBarHeight() keeps the bar below the status bar of the
        // fullscreen layout.
        set.connect(bar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, this.getNativeBarHeight())
        set.applyTo(view)

    }
}
