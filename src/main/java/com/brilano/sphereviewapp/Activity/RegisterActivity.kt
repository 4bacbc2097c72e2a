/*
 * Runs a sign-up screen where the user enters a nickname, a mobile number, an SMS code and a
 * password, and must turn on a terms switch before registering. onCreate sets up the window,
 * attaches the click listeners and loads the two eye icons used by the password toggle. The code
 * button posts the mobile number to the SMS endpoint. The register button sends a JSON
 * RegisterBean and parses the reply as Register. When the reply carries a non-empty access token,
 * the token is stored with setTOKEN and a success dialog appears whose button closes the activity.
 * Each outcome is reported by a toast posted through runOnUiThread.
 */
package com.brilano.sphereviewapp.Activity

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.fragment.Constraint

class RegisterActivity : NavigationActivity() {

    /**
     * Tracks whether the password is shown as plain text. The toggle reads it to choose the next
     * state and then flips it, so its false start matches the masked field set in onCreate.
     */
    private var isvisable = false
    /**
     * Assigned in onCreate after the listeners are attached; the toggle only reads the icons on a
     * click, which cannot arrive before onCreate returns.
     */
    private lateinit var eyesOpen: Drawable
    private lateinit var eyesClose: Drawable

    // 销毁
    private var dismiss: View.OnClickListener? = View.OnClickListener { finish() }

    // 发送验证码
    private var getCodeBtnHandle: View.OnClickListener? = View.OnClickListener {
        // An empty mobile number stops here before any network call; no format check is made, so
        // any non-empty text is sent.
        if (this.findViewById<EditText>(R.id.phone_edit_text).text.toString().isEmpty()) {
            runOnUiThread {
                Toast.makeText(this@RegisterActivity, "请输入手机号才能获取验证码。", Toast.LENGTH_LONG).show()
            }
            return@OnClickListener
        }
        val mobile = this.findViewById<EditText>(R.id.phone_edit_text).text.toString()
        // Passed to a POST, so Fuel sends these pairs as a form-encoded body rather than JSON.
        val parameters = listOf(
            "mobile" to mobile
        )

        // The SMS response is parsed with ModifyPassWord's deserializer. Code 100 means sent, 1
        // means the number is already registered, and anything else is a send failure. A network,
        // HTTP or parse error shows its own failure toast.
        Fuel.post("${Constraint.serverUrl}/api/sms/send", parameters).responseObject(ModifyPassWordActivity.ModifyPassWord.Deserializer()) { request, response, result ->
            val reply = result.component1()
            // For a Fuel Result, component1 is the parsed value and component2 the FuelError, and
            // only one of them is set.
            val error = result.component2()
            if (error == null && reply != null) {
                if (reply.code == 100) {
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity,"已发送验证码，请留意。", Toast.LENGTH_SHORT).show()
                    }
                } else if (reply.code == 1) {
                    // 手机号已经存在
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity,"此手机号已经注册。", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // 验证码发送失败
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity,"验证码发送失败，请检查数据。", Toast.LENGTH_LONG).show()
                    }
                }

            } else {
                runOnUiThread {
                    Toast.makeText(this@RegisterActivity, "验证码发送失败，请检查网络。", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // 注册
    private var confirmHandle: View.OnClickListener? = View.OnClickListener {
        // 检查

        if (findViewById<EditText>(R.id.nick_edit_text).text.toString().isEmpty() || findViewById<EditText>(R.id.phone_edit_text).text.toString().isEmpty()) {
            runOnUiThread {
                Toast.makeText(this@RegisterActivity, "信息不完整，请补充。", Toast.LENGTH_LONG).show()
            }
            return@OnClickListener
        }
        // 检查验证码
        if (findViewById<EditText>(R.id.code_edit_text).text.toString().isEmpty()) {
            runOnUiThread {
                Toast.makeText(this@RegisterActivity, "没有验证码。", Toast.LENGTH_LONG).show()
            }
            return@OnClickListener
        }
        // 检查密码
        if (findViewById<EditText>(R.id.pw_edit_text).text.toString().isEmpty()) {
            runOnUiThread {
                Toast.makeText(this@RegisterActivity, "请输入密码", Toast.LENGTH_LONG).show()
            }
            return@OnClickListener
        }
        // 检查用户协议
        if (findViewById<Switch>(R.id.terms_switch).isChecked == false) {
            runOnUiThread {
                Toast.makeText(this@RegisterActivity, "注册需要同意《用户协议》", Toast.LENGTH_LONG).show()
            }
            return@OnClickListener
        }
        // 网络请求
        val nick = findViewById<EditText>(R.id.nick_edit_text).text.toString()
        val mobile = findViewById<EditText>(R.id.phone_edit_text).text.toString()
        val password = findViewById<EditText>(R.id.pw_edit_text).text.toString()
        val vcode = findViewById<EditText>(R.id.code_edit_text).text.toString()

        // The JSON body comes from this bean, so the defaults type 1 and an empty tag_ids list are
        // sent along with the typed fields.
        val model = RegisterBean(nickname = nick, username = mobile, password = password, vcode = vcode)
        val parameters = listOf(
                "type" to 1, "nickname" to nick, "username" to mobile,
                "password" to password, "vcode" to vcode

        )

        // Gson turns the bean into a JSON string, and jsonBody sends it with a JSON content type.
        val text = Gson().toJson(model)

        Fuel.post("${Constraint.serverUrl}/api/user/apps/register/vcode")
                .jsonBody(text).responseObject(Register.Deserializer()) { request, response, result ->
                    val (result, error) = result

                    // The destructuring above shadows the callback's result, so result here is the
                    // parsed Register, or null on failure.
                    if (error == null && result != null) {
                        val resultCode = result.code

                        // Only code 100 counts as success. A missing code is handled like any
                        // other value; for example, code 1 shows the server-error toast.
                        if (resultCode == null || resultCode != 100) {
                            runOnUiThread {
                                Toast.makeText(this@RegisterActivity, "注册失败，服务器异常，请稍后重试。", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // Success needs both nickname and access_token present and a non-empty
                            // token. For example, a code 100 reply with an empty token string
                            // still ends in the data-error toast.
                            if (result.data.nickname != null && result.data.access_token != null) {
                                if (result.data.access_token !!.isNotEmpty()) {
                                    // 登录 并销毁
                                    setTOKEN(result.data.access_token.toString())
                                    // The token is stored before the dialog opens, so it is
                                    // already saved even if the user leaves without tapping the
                                    // dialog button.
                                    Dialog()
                                }else {
                                    runOnUiThread {
                                        Toast.makeText(this@RegisterActivity, "注册失败，数据错误，请稍后重试。", Toast.LENGTH_LONG).show()
                                    }
                                }
                            } else {
                                runOnUiThread {
                                    Toast.makeText(this@RegisterActivity, "注册失败，数据错误，请稍后重试。", Toast.LENGTH_LONG).show()
                                }
                            }
                        }

                    } else {
                        // A network, HTTP or parse error.
                        runOnUiThread {
                            Toast.makeText(this@RegisterActivity, "注册失败，请检查网络后重试。", Toast.LENGTH_LONG).show()
                        }
                    }

                }
    }

    // 显示密码
    private var showPWBtn: View.OnClickListener? = View.OnClickListener {
        // Going from masked to shown swaps in HideReturnsTransformationMethod and the closed-eye
        // icon; going back restores PasswordTransformationMethod and the open-eye icon.
        if (isvisable) {
            //隐藏密码
            findViewById<EditText>(R.id.pw_edit_text).transformationMethod = PasswordTransformationMethod.getInstance()

            findViewById<Button>(R.id.show_pw_btn).setCompoundDrawablesWithIntrinsicBounds(eyesOpen, null, null,  null)
        } else {
            // 显示密码
            findViewById<EditText>(R.id.pw_edit_text).transformationMethod = HideReturnsTransformationMethod.getInstance()

            findViewById<Button>(R.id.show_pw_btn).setCompoundDrawablesWithIntrinsicBounds(eyesClose, null, null,  null)
        }
        // 光标移到末尾
        findViewById<EditText>(R.id.pw_edit_text).setSelection(findViewById<EditText>(R.id.pw_edit_text).text.toString().length)

        // Flipped last, after the field and icon have been updated from the old value.
        isvisable = !isvisable
    }

    // 用户协议
    private var termsBtn: View.OnClickListener? = View.OnClickListener {
        showAlert()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initUI and the findViewById calls, because those calls
        // look up views in this layout.
        setContentView(R.layout.register_activity)
        initUI()

        findViewById<Button>(R.id.register_button).setOnClickListener(confirmHandle)
        findViewById<Button>(R.id.dismiss_button).setOnClickListener(dismiss)
        findViewById<Button>(R.id.get_code_btn).setOnClickListener(getCodeBtnHandle)
        findViewById<Button>(R.id.show_pw_btn).setOnClickListener(showPWBtn)
        findViewById<Button>(R.id.terms_btn).setOnClickListener(termsBtn)
        findViewById<Button>(R.id.register_button).setOnClickListener(confirmHandle)

        // 隐藏密码
        findViewById<EditText>(R.id.pw_edit_text).transformationMethod = PasswordTransformationMethod.getInstance()
        // Passing a null theme loads the icons without resolving theme attributes.
        eyesOpen = resources.getDrawable(R.drawable.ic_eyes_open, null)

        eyesClose = resources.getDrawable(R.drawable.ic_eyes_close, null)


    }

    /**
     * Makes the status bar see-through. On KitKat only, the translucent-status flag is set. On
     * Lollipop and later, the translucent flags are cleared and the content is laid out under a
     * transparent status bar instead.
     */
    private fun initUI() {
        //将状态栏设置成透明色
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            val dw = window
            // 取消status bar和nav bar的透明设置
            dw.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            val decorView = dw.decorView
            // 控制status bar的显示状态
            val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            decorView.systemUiVisibility = option
            //设置status bar颜色
            dw.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            dw.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This assignment replaces the earlier visibility flags rather than adding to them, so
            // LAYOUT_STABLE is not kept on Marshmallow and later. LIGHT_STATUS_BAR asks for dark
            // status icons on a light background.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    // 弹出协议
    fun showAlert() {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the layout is attached only when the dialog sets it as its
        // view.
        val layout = inflater.inflate(R.layout.alert_user, null)
        // Lets the terms text view scroll, so long text fits inside the dialog.
        layout.findViewById<TextView>(R.id.textView15).movementMethod = ScrollingMovementMethod.getInstance()


        // Uses the platform AlertDialog, while Dialog uses the AppCompat builder.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("用户协议")
        builder.setView(layout)
        // The empty handler still adds a button, and tapping it dismisses the dialog.
        builder.setPositiveButton("完成") { dialog, id -> }
        val ad = builder.create()
        ad.show()
    }

    /**
     * Builds the result dialog. With the default type 0 it shows the success title and message,
     * and its button finishes the activity. Any other type shows only the button, which then just
     * closes the dialog.
     */
    private fun Dialog(type: Int = 0) {
        // 弹窗显示结果
        val builder = androidx.appcompat.app.AlertDialog.Builder(this@RegisterActivity)
        if (type == 0) {
            builder.setTitle("注册成功")
            builder.setMessage("您已经成功注册，现在可以开始使用。")
        }

        builder.setPositiveButton("好的") { dialog, id ->
            if (type == 0) {
                finish()
            }
        }
        // Shown through runOnUiThread because this method is called from the network callback.
        runOnUiThread {
            builder.show()
        }
    }

    // MARK:数据模型
    data class Register(val code: Int? = null, val msg: String = "", val data: RegisterData) {
        class Deserializer : ResponseDeserializable<Register> {
            /**
             * Gson maps the reply's code, msg and data fields onto Register by name.
             */
            override fun deserialize(content: String) = Gson().fromJson(content, Register::class.java)
        }
    }

    /**
     * Holds the data part of the register reply. Both fields are nullable, so the success check
     * can test them for null.
     */
    data class RegisterData(var nickname: String? = null, var access_token: String? = null) {
        class Deserializer : ResponseDeserializable<RegisterData> {
            override fun deserialize(content: String) = Gson().fromJson(content, RegisterData::class.java)
        }

    }

    /**
     * Request model for registration. Field names become the JSON keys that Gson writes, so
     * renaming a field changes the request.
     */
    data class RegisterBean(
        var type: Int = 1, var nickname: String, var username: String,
        var password: String, var vcode: String, var tag_ids: ArrayList<String> =ArrayList()
    ) {
        class Deserializer : ResponseDeserializable<RegisterBean> {
            override fun deserialize(content: String) = Gson().fromJson(content, RegisterBean::class.java)
        }
    }


}
