/*
 * Drives the account screens through Robolectric against the shared stub server, checking both
 * what the user sees and what lands in server.store and prefs. Each test makes its own user with
 * newUser and, where it needs one, a session by writing a TOKEN with logIn. A click that starts a
 * screen comes first, then open pulls that intent from the starting activity's queue and builds
 * the next screen. The helpers type into fields, click, and wait for a toast text or a new dialog.
 * Passwords, nicknames and banners are then read straight from the store.
 */
package com.brilano.sphereviewapp

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilano.sphereviewapp.Activity.InfosEditActivity
import com.brilano.sphereviewapp.Activity.ModifyPassWordActivity
import com.brilano.sphereviewapp.Activity.ResetPasswordActivity
import com.brilano.sphereviewapp.Activity.UserSettingsActivity
import com.brilano.sphereviewapp.Activity.WellcomeActivity
import com.brilano.sphereviewapp.Activity._new.AboutActivity
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.LoginFragment
import com.werb.pickphotoview.PickPhotoActivity
import com.werb.pickphotoview.util.PickConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Reset and change password, log out, the about page, nickname and banner. */
class AccountSettingsTest : AppTest() {

    /** A user of this class's own, so that no seed password changes. */
    private fun newUser(password: String): Store.User = synchronized(server.store) {
        // Built under the store's lock, as the app's requests read the same store from other
        // threads.
        Store.User().apply {
            user_id = server.store.ids.incrementAndGet()
            // The id is padded to seven digits behind a four-digit prefix, so id 42 gives
            // "13750000042", eleven digits like the phone numbers the screens expect.
            username = "1375" + user_id.toString().padStart(7, '0')
            this.password = password
            nickname = "acc$user_id"
            server.store.users.add(this)
        }
    }

    /**
     * commit() writes at once, so a screen built on the next line already reads the token.
     */
    private fun logIn(u: Store.User) = prefs.edit().putString("TOKEN", server.tokenOf(u.username)).commit()

    /**
     * Kept because a test that hands a screen's result back to its caller needs the request intent
     * that started it.
     */
    private var lastIntent: Intent? = null

    /** Builds the next screen [from] started, of class [cls]. */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): ActivityController<T> {
        // Started intents for other classes are taken off the queue and dropped while looking for
        // the wanted one.
        var intent: Intent? = null
        waitFor {
            intent = shadowOf(from).nextStartedActivity
            while (intent != null && intent!!.component?.className != cls.name) intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        lastIntent = intent
        // setup() runs create, start and resume, so the returned screen is ready for typing and
        // clicks.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun dialogs() = ShadowDialog.getShownDialogs().size
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The short settle lets the button's handler and the work it posts run before the next check.
     */
    private fun answer(which: Int) { dialog().getButton(which).performClick(); settle(100) }

    /** Clicks [id] and waits for the dialog it leads to; returns the dialog's texts. */
    private fun Activity.clickForDialog(id: Int): List<String> {
        // Shown dialogs pile up over a test, so a new one is seen by the count rising, not by the
        // latest dialog changing.
        val before = dialogs()
        click(id)
        waitFor { dialogs() > before }
        // The texts cover the dialog's message and its visible button labels.
        return texts(dialog().window!!.decorView)
    }

    private fun Activity.clickForToast(id: Int, text: String) {
        click(id)
        // Only the latest toast's text is compared, so an earlier toast with the same text ends
        // the wait at once; the banner test counts toasts for that case.
        waitFor { toast() == text }
    }

    /**
     * With no token, the Me tab shows the login card; with one, it shows the user page.
     */
    private fun mainOnMeTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.main_tab_user)
        return main
    }

    @Test
    fun forgotPasswordOnTheLoginCardResetsThePasswordTo111111WithTheSmsCode() {
        val u = newUser("first1")
        val main = mainOnMeTab()
        // The forgot button lives on the LoginFragment, which appears only after the Me tab has
        // switched to it.
        waitFor { main.supportFragmentManager.fragments.any { it is LoginFragment } }
        main.click(R.id.login_forgot_btn)
        val reset = open(main, ResetPasswordActivity::class.java).get()
        reset.type(R.id.phone_edit_text, u.username)
        reset.clickForToast(R.id.get_code_btn, "已发送验证码，请留意。")
        // The server's record of the code it sent is typed back, as a user would from the SMS.
        reset.type(R.id.code_edit_text, server.smsCode(u.username))
        assertTrue(reset.clickForDialog(R.id.comfirm_btn).contains("重置密码成功"))
        // u is the store's own object, so the server's reset shows up here without a fetch.
        assertEquals("111111", u.password)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(reset.isFinishing)
    }

    @Test
    fun resetFromTheSettingsScreenRefusesMissingFieldsUnknownPhonesAndWrongCodes() {
        val u = newUser("keep12")
        val settings = Robolectric.buildActivity(UserSettingsActivity::class.java).setup().get()
        settings.click(R.id.reset_password_btn)
        val reset = open(settings, ResetPasswordActivity::class.java).get()
        reset.clickForToast(R.id.get_code_btn, "请输入手机号才能获取验证码。")
        reset.clickForToast(R.id.comfirm_btn, "请输入手机号")
        // This number only collides with a newUser name once the store's ids reach 9999999.
        reset.type(R.id.phone_edit_text, "13759999999")
        reset.clickForToast(R.id.get_code_btn, "验证码发送失败 此手机号未注册")
        reset.type(R.id.phone_edit_text, u.username)
        reset.clickForToast(R.id.comfirm_btn, "请输入验证码")
        reset.clickForToast(R.id.get_code_btn, "已发送验证码，请留意。")
        // Prefixing "x" makes a code that cannot match what the server sent.
        reset.type(R.id.code_edit_text, "x" + server.smsCode(u.username))
        assertTrue(reset.clickForDialog(R.id.comfirm_btn).contains("重置密码失败"))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("keep12", u.password)
        // The screen stays open after a failure so the user can try again.
        assertFalse(reset.isFinishing)
    }

    @Test
    fun changePasswordFromTheSettingsScreenChangesTheServerPassword() {
        val u = newUser("old123")
        logIn(u)
        // The cached login lets the Me tab log in again, which is what stores the phone that the
        // change-password screen needs.
        prefs.edit().putString("LOGIN_CACHE_NAME", u.username).putString("LOGIN_CACHE_PW", "old123").commit()
        val main = mainOnMeTab()
        // Until "phone" is set, the change screen refuses before sending anything, as the next
        // test shows.
        waitFor { prefs.getString("phone", null) == u.username }
        main.click(R.id.setting)
        val settings = open(main, UserSettingsActivity::class.java).get()
        settings.click(R.id.modify_password_btn)
        val modify = open(settings, ModifyPassWordActivity::class.java).get()
        assertEquals("当前账号: " + u.username, modify.findViewById<TextView>(R.id.phone_lable).text.toString())
        // On this screen phone_edit_text holds the old password and code_edit_text the new one.
        modify.type(R.id.phone_edit_text, "old123")
        modify.type(R.id.code_edit_text, "new456")
        assertTrue(modify.clickForDialog(R.id.comfirm_btn).contains("修改成功"))
        assertEquals("new456", u.password)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(modify.isFinishing)
        // The next start logs in silently with the new password.
        prefs.edit().putString("TOKEN", "").putString("FIRSTENTER", "1").commit()
        // An empty TOKEN with FIRSTENTER set makes the welcome screen log in silently. A token
        // only appears if the password it uses matches the server's new one.
        Robolectric.buildActivity(WellcomeActivity::class.java).setup()
        waitFor { !prefs.getString("TOKEN", "").isNullOrEmpty() }
        assertEquals(u.username, server.store.userByToken(prefs.getString("TOKEN", ""))!!.username)
    }

    @Test
    fun changePasswordRefusesNoPhoneEmptyFieldsNoTokenAndAWrongOldPassword() {
        val u = newUser("old123")
        // No "phone" in prefs yet, so the first refusal is about the missing phone.
        var modify = Robolectric.buildActivity(ModifyPassWordActivity::class.java).setup().get()
        modify.clickForToast(R.id.comfirm_btn, "您账号信息中没有绑定手机号，因此无法为您直接修改密码。您可返回使用 重置密码")
        prefs.edit().putString("phone", u.username).commit()
        // A fresh screen is built after the phone is stored, so it sees the phone when it is
        // created.
        modify = Robolectric.buildActivity(ModifyPassWordActivity::class.java).setup().get()
        modify.clickForToast(R.id.comfirm_btn, "请输入完整的信息后重新尝试。")
        modify.type(R.id.phone_edit_text, "wrong0")
        modify.type(R.id.code_edit_text, "new456")
        // This button toggles the new-password field to plain text, which the next line checks.
        modify.click(R.id.get_code_btn)
        assertTrue(modify.findViewById<EditText>(R.id.code_edit_text).transformationMethod is HideReturnsTransformationMethod)
        // The fields are filled but there is no token yet, so the request is refused before the
        // old password is checked.
        modify.clickForToast(R.id.comfirm_btn, "登陆信息无效，请退出登陆后再试。")
        logIn(u)
        // Now logged in, the wrong old password reaches the server and is rejected there.
        assertTrue(modify.clickForDialog(R.id.comfirm_btn).contains("修改失败"))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("old123", u.password)
        assertFalse(modify.isFinishing)
    }

    @Test
    fun logOutFromTheSettingsScreenClearsTheTokenAndClosesTheApp() {
        val u = newUser("out123")
        logIn(u)
        prefs.edit().putString("LOGIN_CACHE_NAME", u.username).putString("LOGIN_CACHE_PW", "out123")
            .putString("USER_NAME", u.nickname).putString("AVATAR", server.url() + "/files/a.png").commit()
        val first = prefs.getString("TOKEN", "")
        val main = mainOnMeTab()
        // The Me tab logs in again with the cached login; its replies land before the user logs out.
        waitFor { prefs.getString("TOKEN", "") != first }
        // Extra settling lets any remaining replies from the Me tab land before the settings
        // screen opens.
        settle()
        main.click(R.id.setting)
        val settings = open(main, UserSettingsActivity::class.java).get()
        val toSettings = lastIntent!!
        assertTrue(settings.clickForDialog(R.id.sign_out_btn).contains("退出登陆？"))
        // Cancelling keeps the token and the screen.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(settings.isFinishing)
        assertFalse(prefs.getString("TOKEN", "").isNullOrEmpty())
        settings.clickForDialog(R.id.sign_out_btn)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("登录凭证已清除", toast())
        assertTrue(prefs.getString("TOKEN", "").isNullOrEmpty())
        assertTrue(prefs.getString("LOGIN_CACHE_NAME", "").isNullOrEmpty())
        assertTrue(prefs.getString("LOGIN_CACHE_PW", "").isNullOrEmpty())
        assertTrue(prefs.getString("USER_NAME", "").isNullOrEmpty())
        assertTrue(prefs.getString("AVATAR", "").isNullOrEmpty())
        assertTrue(settings.isFinishing)
        // RESULT.CLOSE is what tells MainActivity to close too once the result is handed back.
        assertEquals(UserSettingsActivity.RESULT.CLOSE, shadowOf(settings).resultCode)
        // Robolectric does not deliver results by itself, so the settings result is handed to main
        // with the intent that opened it.
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).resultCode, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun leavingTheMeTabAtOnceOrBeforeTheSessionAnswersDoesNotCrash() = noCrashes {
        val u = newUser("gone12")
        logIn(u)
        // Back at once: the Me tab's delayed check comes when there is no activity.
        var main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().click(R.id.main_tab_user)
        // Destroyed straight away, before the tab's delayed check has run.
        main.pause().stop().destroy()
        settle(800)
        // Back while the cached login and the session requests are under way: their answers
        // come when there is none.
        prefs.edit().putString("LOGIN_CACHE_NAME", u.username).putString("LOGIN_CACHE_PW", "gone12").commit()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Holding the store's lock keeps any server code that locks the store from answering until
        // the activity is destroyed.
        synchronized(server.store) {
            main.get().click(R.id.main_tab_user)
            settle(600)
            main.pause().stop().destroy()
        }
        settle(800)
    }

    @Test
    fun aboutPageLoadsTheAboutUrlHidesItsBarOnTheUiThreadAndClosesCleanly() {
        val settings = Robolectric.buildActivity(UserSettingsActivity::class.java).setup().get()
        settings.click(R.id.about_us_btn)
        // The controller is kept so the screen can be taken through pause, stop and destroy.
        val about = open(settings, AboutActivity::class.java)
        assertTrue(texts(about.get().window.decorView).contains("关于我们"))
        val web = about.get().findViewById<WebView>(R.id.web_view)
        assertEquals(Constraint.aboutUSURL, shadowOf(web).lastLoadedUrl)
        // finish checks that the bar is hidden through the main looper after progress reaches 100.
        finish(web, about.get().findViewById(R.id.progress_bar))
        about.pause().stop().destroy()
        // After destroy the WebView is detached from its parent.
        assertNull(web.parent)

        // A second about screen, closed while its progress bar still creeps, must stop the bar's
        // timer.
        closeBeforeThePageFinishes(Robolectric.buildActivity(AboutActivity::class.java).setup())
    }

    /** Puts a [w]x[h] image into the device's media store and picks it on the picker screen. */
    private fun pickBanner(edit: InfosEditActivity, w: Int, h: Int) {
        // The name carries the width, so picks of 1200 and 900 give distinct rows:
        // "banner-1200.png" and "banner-900.png".
        val name = "banner-$w.png"
        val row = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, "image/png") }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)!!
        // The _data column gives the file path the media store assigned, and its folder is created
        // before writing.
        val file = app.contentResolver.query(uri, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)) }.apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
            // The red channel is w % 256 (1200 gives 176, 900 gives 132), so the two pictures also
            // differ in content.
            createGraphics().apply { color = java.awt.Color(w % 256, 90, 200); fillRect(0, 0, w, h) }
        }, "png", file)
        edit.click(R.id.bg_image)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(PickConfig.PICK_PHOTO_DATA, pick.requestCode)
        val picker = Robolectric.buildActivity(PickPhotoActivity::class.java, pick.intent).setup().get()
        // This relies on the picker's layout: child 1 is the image list and child 0 is the view
        // whose click confirms the choice.
        val root = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val list = root.getChildAt(1) as ListView
        // single() throws unless exactly one row has this name.
        val at = (0 until list.adapter.count).single { list.adapter.getItem(it) == name }
        list.performItemClick(null, at, list.adapter.getItemId(at))
        root.getChildAt(0).performClick()
        assertTrue(picker.isFinishing)
        // The picker's result goes back to the edit screen, which then uploads the picked image.
        shadowOf(edit).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun editNicknameAndBannerReachTheServer() {
        val u = newUser("nick12")
        logIn(u)
        val edit = Robolectric.buildActivity(InfosEditActivity::class.java).setup().get()
        // The slash, question mark and hash check that the nickname survives being sent in a
        // request.
        val name = "Nick ${u.user_id}/a?b#c"
        edit.type(R.id.username_edit_text, name)
        edit.clickForToast(R.id.confirm_btn, "昵称已经更新")
        assertEquals(name, u.nickname)
        // Besides the server, the new nickname is stored under "name" in prefs.
        assertEquals(name, prefs.getString("name", null))

        // Read under the store's lock, as the server adds banners from its own thread.
        fun mine() = synchronized(server.store) { server.store.banners.filter { it.user_id == u.user_id } }
        pickBanner(edit, 1200, 600)
        waitFor { toast() == "背景图已经更新" && mine().isNotEmpty() }
        val firstUrl = mine().last().imgurl
        assertEquals("banner图片", mine().last().title)
        assertEquals("vgo.user.banner", server.store.files[firstUrl]!!.action)
        // A second pick replaces the last banner instead of adding one.
        val count = mine().size
        // The toast text repeats the first pick's, so the wait needs the count of shown toasts to
        // rise as well.
        val shown = ShadowToast.shownToastCount()
        pickBanner(edit, 900, 600)
        waitFor { ShadowToast.shownToastCount() > shown && toast() == "背景图已经更新" }
        assertNotEquals(firstUrl, mine().last().imgurl)
        assertEquals(count, mine().size)
        assertEquals("vgo.user.banner", server.store.files[mine().last().imgurl]!!.action)
    }

    @Test
    fun infosEditRefusesAnEmptyNicknameAndABannerWhenLoggedOut() {
        val edit = Robolectric.buildActivity(InfosEditActivity::class.java).setup().get()
        edit.clickForToast(R.id.confirm_btn, "请先输入昵称")
        edit.clickForToast(R.id.bg_image, "你需要先登录，请退回上一层。")
        // Logged out, tapping the banner starts no picker.
        assertNull(shadowOf(edit).nextStartedActivityForResult)
    }
}
