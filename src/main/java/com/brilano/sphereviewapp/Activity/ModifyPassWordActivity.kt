/*
 * Screen that lets a signed-in user change their password by sending the current and new password
 * for the stored phone number to the server. onStart reloads the phone from storage each time the
 * screen appears, and the confirm handler checks phone, inputs and token before sending the PUT
 * request. The reply is parsed into ModifyPassWord. A code of 100 caches the new password and
 * shows the success dialog, and any other code shows the failure dialog. A separate button toggles
 * whether the new-password field is masked and swaps the eye icon to match.
 */
package com.brilano.sphereviewapp.Activity

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.fragment.Constraint

import kotlinx.android.synthetic.main.modify_password_activity.*

class ModifyPassWordActivity: NavigationActivity() {
    var phone:String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modify_password_activity)

        initUI()

        comfirm_btn.setOnClickListener(confirmHandle)

        // The new-password field starts masked, which matches isvisable starting as false.
        code_edit_text.transformationMethod = PasswordTransformationMethod.getInstance()

        get_code_btn.setOnClickListener(visableHandle)

        // The icons are loaded here and not in the field initializers, because resources cannot be
        // read before onCreate. No click can arrive before this runs, so both lateinit fields are
        // set by the time visableHandle reads them.
        eyesOpen = resources.getDrawable(R.drawable.ic_eyes_open, null)
        eyesClose = resources.getDrawable(R.drawable.ic_eyes_close, null)

    }

    // False means the field is masked. Each click applies the opposite state and then flips this
    // flag.
    private var isvisable: Boolean = false
    private val visableHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (isvisable) {
                code_edit_text.transformationMethod = PasswordTransformationMethod.getInstance()
                get_code_btn.setCompoundDrawablesWithIntrinsicBounds(eyesOpen,null,null,null)
            } else {
                code_edit_text.transformationMethod = HideReturnsTransformationMethod.getInstance()
                get_code_btn.setCompoundDrawablesWithIntrinsicBounds(eyesClose,null,null,null)
            }

            // Changing the transformation method can move the cursor, so this puts it back after
            // the last character.
            code_edit_text.setSelection(code_edit_text.text.toString().count())
            isvisable = !isvisable
        }
    }


    private val confirmHandle = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Without a stored phone there is no username to send, so the request is never made.
            if (phone == null || phone?.isEmpty()!!) {
                Toast.makeText(this@ModifyPassWordActivity, "您账号信息中没有绑定手机号，因此无法为您直接修改密码。您可返回使用 重置密码", Toast.LENGTH_LONG).show()
                return
            }
            if (phone_edit_text.text.toString().isEmpty() || code_edit_text.text.toString().isEmpty()) {
                Toast.makeText(this@ModifyPassWordActivity, "请输入完整的信息后重新尝试。", Toast.LENGTH_LONG).show()
                return
            }
            if (TOKEN.isNullOrEmpty()) {
                Toast.makeText(this@ModifyPassWordActivity, "登陆信息无效，请退出登陆后再试。", Toast.LENGTH_LONG).show()
                return
            }
            // The same new-password text fills both password and againpassword, so the two fields
            // always agree.
            val parameters = listOf(
                "username" to phone,
                "oldpassword" to phone_edit_text.text.toString(),
                "password" to code_edit_text.text.toString(),
                "againpassword" to code_edit_text.text.toString()
            )

            // The token is passed in the query string. If the request or the parsing fails, error
            // is non-null and no dialog is shown.
            Fuel.put(Constraint.serverUrl + "/api/user/apps/retrievepassword/phone?token=" + TOKEN, parameters).responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { request, response, result ->
                val (data, error) = result
                if (error == null && data != null) {
                    // Only code 100 counts as success. Any other code gives the failure dialog,
                    // and msg is not read.
                    if (data.code == 100) {
                        // The silent login at the next start sends the cached password.
                        LOGIN_CACHE_PW = code_edit_text.text.toString()
                        Dialog()
                    } else {
                        Dialog(1)
                    }
                }
            }

        }
    }

    private fun initUI() {
        // On API 19 and 20 the status bar is made translucent. On API 21 and later the content is
        // laid out under a status bar that is drawn transparent.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            val window = window
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        // On API 23 and later this replaces the flags set above and drops LAYOUT_STABLE. The
        // light-status-bar flag asks for dark status icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val titlebar = findViewById<TitleBar>(R.id.modify_password_titlebar)

        // The leading 00 alpha makes the title bar background fully transparent.
        titlebar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titlebar.setLeftTextColor(Color.WHITE)
        titlebar.setTitleColor(Color.BLACK)
        titlebar.setActionTextColor(Color.parseColor("#007aff"))

        titlebar.setLeftImageResource(R.drawable.ic_back_icon)
        titlebar.setLeftText("设置")
        titlebar.setTitle("修改密码")

        titlebar.setDividerColor(Color.GRAY)

        // This calls NavigationActivity.finish, so the slide-out animation plays.
        titlebar.setLeftClickListener { finish() }
    }

    override fun onStart() {
        super.onStart()
        // The phone is read again on every start, so a value changed elsewhere is picked up before
        // the next confirm.
        phone = readStr("phone")

        if (!phone.isNullOrEmpty()) {
            phone_lable.setText("当前账号: " + phone)
        }
    }

    private lateinit var eyesClose: Drawable
    private lateinit var eyesOpen: Drawable

    data class ModifyPassWord(
        val code: Int,
        val msg: String = ""
    ) {
        class Deserializer : ResponseDeserializable<ModifyPassWord> {
            override fun deserialize(content: String): ModifyPassWord =
                Gson().fromJson(content, ModifyPassWord::class.java)
        }
    }

    // Type 0 builds the success dialog and 1 the failure dialog. Any other value builds a dialog
    // with only the button.
    fun Dialog(type:Int = 0) {
        val dlg = AlertDialog.Builder(this)
        when (type) {
            0 -> {
                dlg.setTitle("修改成功")
                dlg.setMessage("您已经成功修改密码，现在可以开始使用新密码登陆。")
            }
            1 -> {
                dlg.setTitle("修改失败")
                dlg.setMessage("修改密码中出现了一些问题，请稍后再试，或者检查信息是否正确。")
            }
        }

        // Only the success dialog closes the screen, so after a failure the user stays and can try
        // again.
        dlg.setPositiveButton("好的", DialogInterface.OnClickListener { dialog, which ->
            if (type == 0) finish()
        })

        // runOnUiThread shows the dialog at once when already on the UI thread, and otherwise
        // posts it there.
        runOnUiThread {
            dlg.show() }
    }
}
