/*
 * Shows the user settings screen: a title bar kept below the status bar, and buttons that open the
 * password change, password reset and about screens or ask to sign out. onCreate first sets up the
 * window and title bar in initUI, then binds each button to a listener. The listeners are property
 * initialisers, so they already exist when onCreate binds them. Signing out goes through a
 * confirmation dialog that clears the login fields, sets RESULT.CLOSE as the result and finishes
 * the activity.
 */
package com.brilano.sphereviewapp.Activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.brilano.sphereviewapp.Activity._new.AboutActivity
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Activity._new.children
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools

class UserSettingsActivity: NavigationActivity() {
    /**
     * Holds the result code that the sign-out confirmation passes to setResult.
     */
    object RESULT{
        val CLOSE = 999;
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_setting)
        initUI()
        findViewById<android.widget.Button>(R.id.modify_password_btn).setOnClickListener (
            modifyPasswordHandle
        )
        findViewById<android.widget.Button>(R.id.reset_password_btn).setOnClickListener(
            restPasswordHandle
        )
        findViewById<android.widget.Button>(R.id.sign_out_btn).setOnClickListener (
            logoutHandle
        )
        findViewById<android.widget.Button>(R.id.about_us_btn).setOnClickListener {
            Tools.startActivityForResult(
                false,
                this,
                Intent(this, AboutActivity::class.java)
            )
        }
    }
    /**
     * On KitKat only, a translucent status bar is requested. From Lollipop on, the translucent
     * flags are cleared and the layout is extended under a transparent status bar. On M and later,
     * systemUiVisibility is assigned again and replaces the earlier value: LAYOUT_STABLE is
     * dropped and LIGHT_STATUS_BAR is added, so the status icons are drawn dark.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun initUI() {
        if (hasKitKat() && !hasLollipop()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val option =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            getWindow().decorView.systemUiVisibility =
                option
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            getWindow().statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = getWindow().decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        val titleBar = findViewById<TitleBar>(R.id.action_bar)
        // parseColor reads eight hex digits as AARRGGBB, so the leading 00 alpha makes this
        // background fully transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.actionTextColor = Color.parseColor("#007aff")
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回")
        titleBar.setTitle("个人设置")
        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener { finish() }

        val rootLayout = findViewById<ConstraintLayout>(R.id.content_view)
        // The set is cloned only after every child has an id. connect then pins the title bar's
        // top to the parent's top with getNativeBarHeight() as the margin, because the flags above
        // let content reach the top of the window.
        val set = ConstraintSet()

        //如果不设置ID则cloneConstraintSet方法会失效，该方法需要获取ID
        val views = rootLayout.children.filter{it.id==View.NO_ID}
        for (view in views) {
            view.id = View.generateViewId()
        }
        //克隆当前布局（从根布局）
        set.clone(rootLayout)

        //连接view与根布局
        set.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())

        //设置完毕，应用变换
        set.applyTo(rootLayout)
    }
    /**
     * Only type 0, the default and the only value used here, sets a title and message; any other
     * type would show bare buttons. Confirming clears the token, the cached name and password, the
     * user name and the avatar, then shows a toast, sets RESULT.CLOSE and finishes. Cancelling
     * only dismisses the dialog.
     */
    private fun Dialog(type: Int = 0){
        val dialog = AlertDialog.Builder(this)
        if (type == 0) {
            dialog.setTitle("退出登陆？")
            dialog.setMessage("退出登陆后需要重新登录，并且App将退出。")
        }
        dialog.setPositiveButton("好的"){ _ , _ ->
            TOKEN = null
            LOGIN_CACHE_NAME = null
            LOGIN_CACHE_PW = null
            USER_NAME = null
            AVATAR = null
            Tools.NewToast(this, "登录凭证已清除")
            setResult(RESULT.CLOSE)
            finish()
        }
        dialog.setNegativeButton("取消"){_, _ ->
        }
        runOnUiThread {
            dialog.show()
        }
    }
    /**
     * Opens the password change screen with an empty Username extra. The reset listener below does
     * the same for the reset screen.
     */
    var modifyPasswordHandle = View.OnClickListener{ view ->
        val intent = Intent(this, ModifyPassWordActivity::class.java)
        intent.putExtra("Username", "")
        Tools.jumpToOtherAcitvity(false, this, intent)
    }
    var restPasswordHandle = View.OnClickListener{ view ->
        val intent = Intent(this, ResetPasswordActivity::class.java)
        intent.putExtra("Username", "")
        Tools.jumpToOtherAcitvity(false, this, intent)
    }

    var logoutHandle = View.OnClickListener{ view ->
        Dialog()
    }
}
