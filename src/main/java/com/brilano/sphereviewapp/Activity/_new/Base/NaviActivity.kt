/*
 * Base activity that inflates a layout chosen by each subclass and builds a shared title bar and
 * photo button around it. onCreate sets the content view and then runs initUI. initUI makes the
 * status bar translucent, styles the bar and pins it below the system bar height with a
 * ConstraintSet. It then wires the add_photo button and finally calls the loadView hook.
 * Subclasses override loadView to fill their own views and onBarAction to handle the right-hand
 * bar action.
 */
package com.brilano.sphereviewapp.Activity._new.Base

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity._new.NewPhotoSelectActivity
import com.brilano.sphereviewapp.Activity._new.children
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools

/**
 * The layout behind layoutId must contain views with the ids titleBar, view (a ConstraintLayout)
 * and add_photo, because initUI looks each one up and assigns it to a non-null type.
 */
open class NaviActivity(private val layoutId : Int) : NavigationActivity() {

    var barRightItem : TextView? = null
    /**
     * The property already produces a JVM getter named getBarRightItem, so this function is given
     * the JVM name barRightItemOf to avoid a clashing signature.
     */
    @JvmName("barRightItemOf") fun getBarRightItem() = barRightItem
    /**
     * The title is read only once, in initUI during onCreate, so a subclass must set it before
     * super.onCreate for it to appear in the bar.
     */
    var title : String = ""
        set(newValue) {field = newValue}
        get() = field

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        initUI()
    }

    open fun onBarAction() {
        println("--onBarAction()")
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

            setImmersive(true)
        }


        // This is assigned after the version branch, so on every API level it replaces the decor
        // view flags set above.
        this.window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 设置浅色状态栏

        val bar: TitleBar = findViewById(R.id.titleBar)

        bar.setBackgroundColor(Color.parseColor("#0064B4ff"))
        bar.setLeftTextColor(Color.WHITE)
        bar.setTitleColor(Color.BLACK)
        bar.setActionTextColor(Color.parseColor("#007aff"))
        bar.setLeftImageResource(R.drawable.back_icon_blue)
        bar.setLeftText("返回")

        bar.setTitle(this.title)
        bar.setDividerColor(Color.GRAY)

        bar.setLeftClickListener( View.OnClickListener { finish()} )
        // Tapping this action calls onBarAction(); the view is kept so subclasses can change it.
        barRightItem = bar.addAction(object: TitleBar.TextAction("完成") {
            override fun performAction(view: View) = onBarAction()
        }) as TextView

        val set = ConstraintSet()
        val view: ConstraintLayout = findViewById(R.id.view)
        // ConstraintSet.clone needs every child of the layout to have an id, so children without
        // one are given generated ids first.
        for (subView in view.children) {
            if (subView.id == View.NO_ID) {
                subView.id = View.generateViewId()
            }
        }

        set.clone(view)
        // The top margin equals the native bar height, so the bar sits below the status bar that
        // the fullscreen layout draws under.
        set.connect(bar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, this.getNativeBarHeight())
        set.applyTo(view)

        val button : Button = this.findViewById(R.id.add_photo)
        button.setOnClickListener {
            val intent = Intent(this, NewPhotoSelectActivity::class.java)
            intent.putExtra("Result", NewPhotoSelectActivity.Result.selectPhoto)
            intent.putExtra("Limit",9); // max
            Tools.startActivityForResult(false, this, intent)
        }

        // This runs last, so an override can rely on the bar and barRightItem already being set
        // up.
        loadView()
    }


    open fun loadView() {
        println("--loadView()")
    }
}
