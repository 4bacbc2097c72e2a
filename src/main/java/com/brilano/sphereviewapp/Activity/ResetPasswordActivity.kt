/*
 * Lets a user reset a password by phone: one button posts the entered number to the SMS endpoint
 * to request a verification code, and the other sends the number and code by PUT to the
 * password-retrieval endpoint. Both requests go through Fuel, decode with
 * ModifyPassWordActivity.ModifyPassWord.Deserializer, and treat a code of 100 as success. The
 * reset outcome is shown through Dialog, which closes the screen only after success. onCreate must
 * inflate the layout before initUI and the click wiring, because both look views up by id.
 */
package com.brilano.sphereviewapp.Activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.fragment.Constraint

class ResetPasswordActivity: NavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initUI and the findViewById calls below, since those lookups need the
        // inflated layout.
        setContentView(R.layout.reset_password_activity)
        initUI()
        val confirmButton = this.findViewById<Button>(R.id.comfirm_btn)
        confirmButton.setOnClickListener(confirmHandle)

        val getCodeButton = this.findViewById<Button>(R.id.get_code_btn)
        getCodeButton.setOnClickListener(getCode)
    }
    fun restSucceed() {
        this.Dialog()
    }
    fun resetFail() {
        this.Dialog(1)
    }
    //type 0: 成功 1：失败
    private fun Dialog(type: Int = 0) {
        // Any type other than 0 or 1 builds a dialog with no title or message, and its button
        // never finishes. Showing is posted through runOnUiThread, so network callbacks can call
        // this directly.
        val builder = AlertDialog.Builder(this)
        when (type) {
            1 -> {
                builder.setTitle("重置密码失败")
                builder.setMessage("重置密码中出现了一些问题，请稍后再试，或者检查信息是否正确。")
            }
            0 -> {
                builder.setTitle("重置密码成功")
                builder.setMessage("您的密码已经被重置为 111111 ，请尽快修改为强密码。")
            }
        }
        // Only a success closes the activity; after a failure the form stays open for another try.
        builder.setPositiveButton("好的") { dialog, which ->
            if (type == 0) {
                finish()
            }
        }
        runOnUiThread {
            builder.show()
        }
    }
    private fun initUI() {
        // The branch taken depends on hasKitKat() and hasLollipop(): the first sets only a
        // translucent status bar, while the second clears translucency, lays content out under the
        // status bar and paints the bar transparent.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {

            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView

            // This replaces the flags set in the branch above instead of adding to them, so on M
            // and later LAYOUT_STABLE is not kept while LIGHT_STATUS_BAR asks for dark status-bar
            // icons.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        }

        val titleBar = findViewById<TitleBar>(R.id.title_bar)

        // An eight-digit colour string is read as alpha first, so the leading 00 makes this
        // background fully transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))

        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.setLeftImageResource(R.drawable.ic_back_icon)
        titleBar.setLeftText("设置")
        titleBar.setTitle("重置密码")

        titleBar.setDividerColor(Color.GRAY)

        titleBar.setLeftClickListener { finish() }
    }

    /**
     * Requests a verification code for the number in the phone field; it must have been used
     * before the confirm button can succeed with a code.
     */
    private val getCode = object: View.OnClickListener {
        override fun onClick(view: View?) {
            println("0")
            val phoneEditText = findViewById<EditText>(R.id.phone_edit_text)
            // Only the length is checked, so a number made of spaces is still sent.
            if (phoneEditText.text.toString().length == 0) {
                println("1")
                runOnUiThread {
                    Toast.makeText(this@ResetPasswordActivity, "请输入手机号才能获取验证码。", Toast.LENGTH_LONG).show()
                }
                return
            }
            val phone = findViewById<EditText>(R.id.phone_edit_text).text.toString()
            println("2")
            Fuel.post(Constraint.serverUrl + "/api/sms/send", listOf("mobile" to phone, "isretrievepwd" to true))
                    .responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { request, response, result ->
                        println("3")


                        val (datas, error) = result

                        // A failed request or an undecodable body skips both branches, so the user
                        // sees no message.
                        if (datas != null && error == null) {
                            // Any code other than 100 is shown to the user together with the
                            // response's msg.
                            if (datas.code == 100) {
                                println("4")
                                runOnUiThread {
                                    Toast.makeText(this@ResetPasswordActivity, "已发送验证码，请留意。", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                println("5")
                                runOnUiThread {
                                    Toast.makeText(this@ResetPasswordActivity, "验证码发送失败 ${datas.msg}", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
        }
    }
    private val confirmHandle = object: View.OnClickListener {
        override fun onClick(view: View?) {
            val phoneEditText = findViewById<EditText>(R.id.phone_edit_text)
            // Fields are checked in order, so an empty phone is reported before an empty code, and
            // no request is sent until both have text.
            if (phoneEditText.text.toString().length == 0) {
                Toast.makeText(this@ResetPasswordActivity, "请输入手机号", Toast.LENGTH_LONG).show()
                return
            }
            val codeEditText = findViewById<EditText>(R.id.code_edit_text)
            if (codeEditText.text.toString().length == 0) {
                Toast.makeText(this@ResetPasswordActivity, "请输入验证码", Toast.LENGTH_LONG).show()
                return
            }
            val phone = findViewById<EditText>(R.id.phone_edit_text).text.toString()
            val code = findViewById<EditText>(R.id.code_edit_text).text.toString()
            // The phone field's text goes in username and the code field's text in vcode.
            Fuel.put(Constraint.serverUrl + "/api/user/apps/retrievepassword/phone/sms", listOf("username" to phone, "vcode" to code))
                    .responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { request, response, result ->


                        val (datas, error) = result

                        // As with the code request, transport or decoding errors end here without
                        // a dialog.
                        if (datas != null && error == null) {
                            if (datas.code == 100) {
                                restSucceed()
                            } else {
                                runOnUiThread {
                                    resetFail()
                                }
                            }
                        }
                    }
        }
    }
}
