/*
 * onCreateView inflates login_fragment and connects its five buttons to the handler fields. The
 * phone login posts the two fields with Fuel and deserializes a Login reply; on success it writes
 * the session globals, then calls loginFinished. loginFinished walks every fragment of the hosting
 * MainActivity, asks the matching ones to reload, and then hides this card. onResume also calls it
 * whenever TOKEN is set.
 */
package com.brilano.sphereviewapp.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.Activity.RegisterActivity
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Constants
import com.brilano.sphereviewapp.Login
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.MyApplication
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.ResetPasswordTask
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment._new.NewUserFragment
import com.brilano.sphereviewapp.fragment._new.UserCollectionFragment
import com.brilano.sphereviewapp.fragment._new.UserProjectFragment
import com.brilano.sphereviewapp.fragment._new.map.SphereMapFragment
import com.tencent.mm.opensdk.modelmsg.SendAuth

import java.util.Timer

/**
 * The login card shown by MainActivity.replaceCard: phone and password, WeChat, register and
 * reset password. A successful login stores the session, closes the card and refreshes the Me tab
 * (profile, panoramas and collections) and the fragment named by setRefreshFragment.
 */
class LoginFragment : BaseFragmet() {

    /**
     * Set in onCreateView; the click handlers read their fields through it.
     */
    private lateinit var _view: View
    private var refreshFragment = ""

    /**
     * The simple class name of a fragment to reload after login, e.g. "newsPageFragment".
     */
    fun setRefreshFragment(name: String) {
        // loginFinished compares this with each fragment's simple class name; a later call
        // replaces the earlier name.
        refreshFragment = name
    }

    // 登录
    private val loginHandle = View.OnClickListener {
        val userName = _view.findViewById<EditText>(R.id.login_phone_edit_text).text.toString()
        val password = _view.findViewById<EditText>(R.id.login_pw_edit_text).text.toString()
        // Either field empty shows a toast and sends no request; the text is not trimmed, so a
        // lone space passes.
        if (userName.isEmpty() || password.isEmpty()) {
            Tools.NewToast(requireContext(), "请输入手机号和密码")
            return@OnClickListener
        }
        // Sent as form fields named username and password.
        val parameters = listOf("username" to userName, "password" to password)
        Fuel.post(Constraint.serverUrl + "/api/user/apps/login", parameters).responseObject(Login.Deserializer()) { _, _, result ->
            val (login, error) = result
            // Only code 100 counts as success; the cached name and password let the welcome
            // screen and the Me tab log in again silently.
            if (login != null && login.code == 100) {
                TOKEN = login.data.access_token
                USER_NAME = login.data.nickname
                AVATAR = login.data.avatar
                LOGIN_CACHE_NAME = userName
                LOGIN_CACHE_PW = password
                loginFinished()
            } else {
                // A non-null error, where no Login could be read, gets the network message; a
                // reply with any other code gets the wrong-details message.
                Tools.NewToast(requireContext(), if (error != null) "登录失败，请检查网络" else "登录信息错误")
            }
        }
    }

    // 微信登录: WXEntryActivity hands WeChat's answer to Constants.api as well.
    private val wechatLoginHandle = View.OnClickListener {
        val req = SendAuth.Req()
        // Asks for the user-info scope; the state string is sent along with the request.
        req.scope = "snsapi_userinfo"
        req.state = "sphereview_login"
        Constants.api = (requireActivity().applicationContext as MyApplication).api
        // Comparing with != true also catches a null api, so both a failed send and a missing api
        // show the toast.
        if (Constants.api?.sendReq(req) != true) {
            Tools.NewToast(requireContext(), "没有检测到微信或者微信版本过低")
        }
    }

    // 注册
    private val registerHandle = View.OnClickListener {
        val intent = Intent(requireActivity(), RegisterActivity::class.java)
        Tools.startActivityForResult(false, requireActivity(), intent)
    }

    // 忘记密码
    private val resetPasswordHandle = View.OnClickListener {
        // Runs ResetPasswordTask once, immediately, on a new non-daemon Timer thread; each click
        // creates another Timer.
        Timer("reset password", false).schedule(ResetPasswordTask(requireActivity() as MainActivity), 0)
    }

    /**
     * Does nothing when the fragment is detached, since activity is then null.
     */
    private val closeHandle = View.OnClickListener {
        (activity as MainActivity?)?.hideCard(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false; the fragment manager adds the view to container.
        _view = inflater.inflate(R.layout.login_fragment, container, false)
        _view.findViewById<Button>(R.id.login_btn).setOnClickListener(loginHandle)
        _view.findViewById<Button>(R.id.login_wechat_btn).setOnClickListener(wechatLoginHandle)
        _view.findViewById<Button>(R.id.login_register_btn).setOnClickListener(registerHandle)
        _view.findViewById<Button>(R.id.login_forgot_btn).setOnClickListener(resetPasswordHandle)
        _view.findViewById<Button>(R.id.login_close_btn).setOnClickListener(closeHandle)
        return _view
    }

    override fun onResume() {
        super.onResume()
        // Registering stores a token: coming back with one closes the card.
        if (!TOKEN.isNullOrEmpty()) {
            loginFinished()
        }
    }

    private fun loginFinished() {
        // A detached fragment returns here, so nothing reloads and the card stays.
        val mainActivity = activity as MainActivity? ?: return
        // Checks every fragment held by supportFragmentManager, whether or not it is on screen.
        for (fragment in mainActivity.supportFragmentManager.fragments) {
            if (fragment is NewUserFragment) {
                fragment.freshUserData()
            }
            if (fragment is UserProjectFragment) fragment.reload()
            if (fragment is UserCollectionFragment) fragment.reload()
            // Only newsPageFragment and SphereMapFragment react to the name:
            // setRefreshFragment("SphereMapFragment") reloads a SphereMapFragment, while any other
            // class name reloads nothing extra.
            if (fragment.javaClass.simpleName == refreshFragment) {
                when (fragment) {
                    is newsPageFragment -> fragment.reload()
                    is SphereMapFragment -> fragment.reload()
                }
            }
        }
        // The card is hidden only after the reloads have been started.
        mainActivity.hideCard(this)
    }
}
