/*
 * Robolectric tests of the login paths against the stub server from AppTest. server.store holds
 * users and tokens, and prefs is where the app keeps TOKEN and the cached name and password. Each
 * test adds its own user with a random phone, drives the screens by clicking views, and uses
 * waitFor and settle to let the asynchronous requests answer before checking prefs, the store and
 * the latest toast. Some steps run inside synchronized(server.store), the lock newUser also takes
 * to change the store, so those actions happen while the lock is held.
 */
package com.brilano.sphereviewapp

import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilano.sphereviewapp.Activity.RegisterActivity
import com.brilano.sphereviewapp.Activity.WellcomeActivity
import com.brilano.sphereviewapp.fragment.LoginFragment
import com.brilano.sphereviewapp.wxapi.WXEntryActivity
import com.github.kittinunf.fuel.core.FuelManager
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import kotlin.random.Random

/** The saved session, the login card, WeChat login and register. */
class AccountLoginTest : AppTest() {

    /**
     * 10000000 plus a value below 89999999 always has eight digits, so every number is 139
     * followed by eight digits, eleven in all.
     */
    private fun newPhone() = "139" + (10000000 + Random.nextInt(89999999))

    /** A user of this test's own, so that the seed users stay as they are. */
    private fun newUser(pw: String = "pw654321"): String {
        val phone = newPhone()
        // The store is locked while a user is added, and incrementAndGet gives that user a fresh
        // id.
        synchronized(server.store) {
            server.store.users.add(Store.User().apply {
                user_id = server.store.ids.incrementAndGet(); username = phone; password = pw; nickname = "登录$phone"
            })
        }
        return phone
    }

    private fun token() = prefs.getString("TOKEN", "") ?: ""
    /**
     * Returns null when no stored user owns the token.
     */
    private fun phoneOf(token: String) = server.store.userByToken(token)?.username
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * singleOrNull gives null both when no login card is attached and when more than one is.
     */
    private fun MainActivity.card() = supportFragmentManager.fragments.filterIsInstance<LoginFragment>().singleOrNull()

    /** The main screen of a logged-out user, with the login card that the Me tab shows. */
    private fun openLoginCard(): ActivityController<MainActivity> {
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.main_tab_user).performClick()
        // Waits for the card to be resumed before the test types into it.
        waitFor { controller.get().card()?.isResumed == true }
        return controller
    }

    private fun MainActivity.typeLogin(phone: String, pw: String) {
        findViewById<EditText>(R.id.login_phone_edit_text).setText(phone)
        findViewById<EditText>(R.id.login_pw_edit_text).setText(pw)
        findViewById<Button>(R.id.login_btn).performClick()
    }

    private fun startWelcome(): WellcomeActivity {
        // commit writes synchronously, so the value is saved before WellcomeActivity starts.
        prefs.edit().putString("FIRSTENTER", "1").commit()
        return Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
    }

    // ---------------------------------------------------------------- saved session

    @Test
    fun startWithCachedNameAndPasswordLogsInSilently() {
        val phone = newUser()
        prefs.edit().putString("LOGIN_CACHE_NAME", phone).putString("LOGIN_CACHE_PW", "pw654321").commit()
        val welcome = startWelcome()
        waitFor { token().isNotEmpty() }
        assertEquals(phone, phoneOf(token()))
        // After logging in, the welcome screen is expected to start MainActivity.
        waitFor { shadowOf(welcome).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test
    fun tokenCheckClearsABadTokenAndKeepsAGoodOne() {
        prefs.edit().putString("TOKEN", "no-such-token").commit()
        startWelcome()
        // An unknown token is expected to be removed from prefs.
        waitFor { token().isEmpty() }

        // tokenOf gives the server's token for the new user, and that token is expected to survive
        // the check.
        val good = server.tokenOf(newUser())
        prefs.edit().putString("TOKEN", good).commit()
        startWelcome()
        settle(1500)
        assertEquals(good, token())

        // A token that the silent login stores while a stale one is checked stays.
        prefs.edit().putString("TOKEN", "stale-token").commit()
        synchronized(server.store) {
            // The good token is written right after the welcome screen starts, while the lock is
            // still held.
            startWelcome()
            prefs.edit().putString("TOKEN", good).commit()
        }
        settle(1500)
        assertEquals(good, token())
    }

    @Test
    fun cachedLoginClosesTheCardThatTheMeTabShowedMeanwhile() {
        val phone = newUser()
        prefs.edit().putString("LOGIN_CACHE_NAME", phone).putString("LOGIN_CACHE_PW", "pw654321").commit()
        // The card is opened and reaches resumed while the lock is held; the cached login is then
        // expected to close it.
        val main = synchronized(server.store) { openLoginCard().get() }
        waitFor { main.card() == null }
        assertEquals(phone, phoneOf(token()))
    }

    @Test
    fun wrongCachedPasswordShowsTheToastAndStaysLoggedOut() {
        prefs.edit().putString("LOGIN_CACHE_NAME", newUser()).putString("LOGIN_CACHE_PW", "wrong").commit()
        startWelcome()
        // A wrong cached password shows the same toast as a wrong typed one and leaves TOKEN
        // empty.
        waitFor { toast() == "登录信息错误" }
        assertEquals("", token())
    }

    // ---------------------------------------------------------------- login card

    @Test
    fun loginCardLogsInWithPhoneAndPassword() {
        val phone = newUser()
        val main = openLoginCard().get()
        main.typeLogin(phone, "pw654321")
        waitFor { main.card() == null }
        assertEquals(phone, phoneOf(token()))
        // A successful login caches the typed name and password, which the silent login reads
        // later.
        assertEquals(phone, prefs.getString("LOGIN_CACHE_NAME", null))
        assertEquals("pw654321", prefs.getString("LOGIN_CACHE_PW", null))
        // Closing the card also hides its container.
        assertTrue(!main.findViewById<android.view.View>(R.id.card_container).isShown)
        // The Me tab then shows the nickname that newUser gave this user.
        waitFor { main.findViewById<TextView>(R.id.user_name_textview).text.toString() == "登录$phone" }
    }

    @Test
    fun loginCardRefusesEmptyFieldsAndAWrongPassword() {
        val phone = newUser()
        val main = openLoginCard().get()
        main.typeLogin(phone, "")
        // The empty-field check runs before any request, so its toast is there without waiting.
        assertEquals("请输入手机号和密码", toast())
        main.typeLogin(phone, "wrong")
        waitFor { toast() == "登录信息错误" }
        assertEquals("", token())
        assertTrue(main.card()!!.isVisible)
        // A failed login writes no cached name.
        assertEquals("", prefs.getString("LOGIN_CACHE_NAME", ""))
    }

    // ---------------------------------------------------------------- WeChat login

    /** What the WeChat app does after the user agrees: it starts WXEntryActivity through the SDK. */
    private fun weChatAnswers(resp: SendAuth.Resp): WXEntryActivity {
        // Installing a package with this name lets the SDK treat the chat app as present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val bundle = Bundle()
        resp.toBundle(bundle)
        val args = MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = app.packageName + ".wxapi.WXEntryActivity"
            this.bundle = bundle
            content = "weixin://sendresp?appid=1000"
            token = "com.tencent.mm.openapi.token"
        }
        assertTrue(MMessageActV2.send(app.createPackageContext("com.tencent.mm", 0), args))
        // The SDK starts the entry activity through the application, so its intent is taken from
        // there.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, intent.component!!.className)
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun weChatLoginTradesTheCodeForATokenAndClosesTheCard() {
        val main = openLoginCard().get()
        // A random code lets the store tie the resulting token to this login.
        val code = "wx" + Random.nextLong(1, Long.MAX_VALUE)
        val entry = weChatAnswers(SendAuth.Resp().apply { this.code = code; errCode = 0 })
        assertTrue(entry.isFinishing)
        waitFor { main.card() == null }
        assertEquals("已使用微信登录", toast())
        // The server records the code it traded against the user it made the token for.
        assertEquals(code, server.store.userByToken(token())!!.wechat_code)
    }

    @Test
    fun weChatLoginWithoutWeChatOrWhenRefusedStaysLoggedOut() {
        val main = openLoginCard().get()
        // No package is installed yet in this test, so the request cannot be sent and the
        // missing-app toast shows.
        main.findViewById<Button>(R.id.login_wechat_btn).performClick()
        assertEquals("没有检测到微信或者微信版本过低", toast())
        // A denied answer still finishes the entry activity, but no token is stored.
        val entry = weChatAnswers(SendAuth.Resp().apply { code = "refused"; errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        assertTrue(entry.isFinishing)
        settle(1000)
        assertEquals("", token())
        assertTrue(main.card()!!.isVisible)
        // A login reply whose data carries no token.
        main.runOnUiThread(WeChatLoginResultRunnable(WeChatLoginResponse(main), MainActivity.WechatLogin(100, "", MainActivity.WechatLoginData())))
        assertEquals("微信登录出错", toast())
        assertEquals("", token())
        assertTrue(main.card()!!.isVisible)
    }

    // ---------------------------------------------------------------- register

    private fun RegisterActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun registerFromTheLoginCardWithAnSmsCodeLogsIn() {
        // The controller is kept so MainActivity can be paused and resumed later.
        val controller = openLoginCard()
        val main = controller.get()
        main.findViewById<Button>(R.id.login_register_btn).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        val phone = newPhone()
        register.type(R.id.phone_edit_text, phone)
        register.findViewById<Button>(R.id.get_code_btn).performClick()
        waitFor { toast() == "已发送验证码，请留意。" }
        register.type(R.id.nick_edit_text, "新人$phone")
        // server.smsCode returns the code the stub sent to this phone.
        register.type(R.id.code_edit_text, server.smsCode(phone))
        register.type(R.id.pw_edit_text, "pw111111")
        register.findViewById<Switch>(R.id.terms_switch).isChecked = true
        register.findViewById<Button>(R.id.register_button).performClick()
        // Waits for both the saved token and the dialog that reports the registration.
        waitFor { token().isNotEmpty() && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(phone, phoneOf(token()))
        assertEquals("新人$phone", server.store.userByToken(token())!!.nickname)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog is expected to finish RegisterActivity.
        settle(100)
        assertTrue(register.isFinishing)
        // Pausing and resuming MainActivity runs LoginFragment.onResume, which finds the new token
        // and closes the card.
        controller.pause().resume()
        waitFor { main.card() == null }
    }

    @Test
    fun registerChecksItsFieldsAndRefusesAWrongCode() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val button = register.findViewById<Button>(R.id.register_button)
        val phone = newPhone()
        register.type(R.id.phone_edit_text, phone)
        // Each click follows one more filled field and expects the toast for the next missing one,
        // in the order nickname, code, password, terms.
        button.performClick()
        assertEquals("信息不完整，请补充。", toast())
        register.type(R.id.nick_edit_text, "nick")
        button.performClick()
        assertEquals("没有验证码。", toast())
        register.type(R.id.code_edit_text, "000000")
        button.performClick()
        assertEquals("请输入密码", toast())
        register.type(R.id.pw_edit_text, "pw111111")
        button.performClick()
        assertEquals("注册需要同意《用户协议》", toast())
        register.findViewById<Button>(R.id.get_code_btn).performClick()
        waitFor { server.smsCode(phone) != null }
        // Chooses a six-digit code that differs from the one sent, so the server refuses it.
        register.type(R.id.code_edit_text, if (server.smsCode(phone) == "000000") "111111" else "000000")
        register.findViewById<Switch>(R.id.terms_switch).isChecked = true
        button.performClick()
        waitFor { toast() == "注册失败，服务器异常，请稍后重试。" }
        assertEquals("", token())
        // No account exists for the phone afterwards.
        assertNull(server.tokenOf(phone))
        // Requests that get no answer in time say that they failed.
        val timeout = FuelManager.instance.timeoutReadInMillisecond
        // A 300 ms read timeout makes unanswered requests fail quickly; finally restores the old
        // value for later tests.
        FuelManager.instance.timeoutReadInMillisecond = 300
        try {
            synchronized(server.store) {
                register.findViewById<Button>(R.id.get_code_btn).performClick()
                button.performClick()
                // showedToast looks at every toast shown, not only the latest, so both failures
                // can be checked in either order.
                waitFor { ShadowToast.showedToast("验证码发送失败，请检查网络。") && ShadowToast.showedToast("注册失败，请检查网络后重试。") }
            }
        } finally {
            FuelManager.instance.timeoutReadInMillisecond = timeout
        }
        assertEquals("", token())
    }

    @Test
    fun getCodeNeedsAPhoneAndRefusesARegisteredOne() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<Button>(R.id.get_code_btn).performClick()
        // With no phone typed, the button only shows a toast.
        assertEquals("请输入手机号才能获取验证码。", toast())
        val phone = newUser()
        register.type(R.id.phone_edit_text, phone)
        register.findViewById<Button>(R.id.get_code_btn).performClick()
        waitFor { toast() == "此手机号已经注册。" }
        // No code is sent to a phone that is already registered.
        assertNull(server.smsCode(phone))
    }
}
