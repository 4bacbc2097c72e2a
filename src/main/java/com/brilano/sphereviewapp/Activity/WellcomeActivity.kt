/*
 * Runs the launch screen. It shows a cover image and, on first start, a user agreement that must
 * be accepted before moving on. Meanwhile onCreate starts two network calls: checkLogin tests the
 * stored token, and preLogin logs in again with the cached credentials to store a fresh token. The
 * main screen is opened once, by whichever comes first: the 1.7 s timer or the jump button. The
 * isJumped flag blocks any later attempt.
 */
package com.brilano.sphereviewapp.Activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Login
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.TestSphereViewFragment
import java.util.Timer
import kotlin.concurrent.schedule

class WellcomeActivity: NavigationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wellcome_activity)
        initUI()
        findViewById<ImageView>(R.id.bg).setImageResource(R.drawable.new_start_cover)
        // Six hex digits parse as an opaque colour, which shows wherever the cover image leaves
        // the view uncovered.
        findViewById<ImageView>(R.id.bg).setBackgroundColor(Color.parseColor("#5e5e5e"))
        checkLogin()
        findViewById<Button>(R.id.jump_btn).setOnClickListener {
            jump()
        }
        preLogin()
    }
    /**
     * Matches the settings screen's window setup, except that on M and later only
     * LAYOUT_FULLSCREEN is set, without the light status bar flag.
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
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onStart() {
        super.onStart()

        // A null or empty FIRSTENTER means the agreement has not been accepted. onStart runs again
        // each time the activity returns to the foreground, so another timer can be scheduled;
        // jump ignores it once isJumped is set.
        if (FIRSTENTER.isNullOrEmpty()){
            showAlert()
        } else {
            timeTojump()
        }
    }

    /**
     * The agreement text scrolls inside the dialog. Accepting stores "1", which the onStart check
     * treats as accepted, and then starts the timer. Refusing finishes the activity without
     * navigating.
     */
    fun showAlert(){
        val inflater: LayoutInflater =
            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val bodyView: View = inflater.inflate(R.layout.alert_user, null)
        bodyView.findViewById<TextView>(R.id.textView15).movementMethod = ScrollingMovementMethod.getInstance()
        val dialog = android.app.AlertDialog.Builder(this)
        dialog.setTitle("用户协议")
        dialog.setView(bodyView)
        dialog.setPositiveButton("同意"){ _ , _ ->
            FIRSTENTER = "1"
            timeTojump()
        }
        dialog.setNeutralButton("不同意"){ _ , _ ->
            finish()
        }
        dialog.create().show()
    }

    private fun checkLogin(){
        // With no stored token there is nothing to check, so no request is sent.
        if (TOKEN.isNullOrEmpty())
            return
        // This request checks the stored token. Any failure, including a network error, clears
        // TOKEN, unless the silent login has stored a new one meanwhile.
        val checked = TOKEN
        Fuel.get(Constraint.serverUrl + "/api/zaigou/user/projects/1/1?keyword=&status=0&token=" + TOKEN).response{_, _, result ->
            val (bytes, error) = result
            if (error != null && TOKEN == checked) {
                TOKEN = null
            }
        }
    }

    /**
     * The TimerTask runs on the timer's own non-daemon thread after 1700 ms, so jump is handed to
     * the UI thread.
     */
    private fun timeTojump(){
        Timer("SettingUp", false).schedule(1700L){
            this@WellcomeActivity.runOnUiThread {
                this@WellcomeActivity.jump()
            }
        }
    }

    /**
     * Both the timer and the button call jump on the UI thread, and only the first call navigates.
     */
    private var isJumped = false
    fun jump(){
        if (isJumped) return
        isJumped = true
        val intent = Intent(this, MainActivity::class.java)
        Tools.jumpToOtherAcitvity(true, this, intent)
    }

    /**
     * Skipped when either the cached name or the cached password is null or empty. TOKEN is
     * replaced with the returned access token only when a parsed response has code 100. Any other
     * code, a parse error or a network failure leaves TOKEN unchanged and posts a toast through
     * runOnUiThread.
     */
    private fun preLogin(){
        if (LOGIN_CACHE_NAME.isNullOrEmpty() || LOGIN_CACHE_PW.isNullOrEmpty())
            return
        val parameters = listOf("username" to LOGIN_CACHE_NAME!!, "password" to LOGIN_CACHE_PW)
        Fuel.post(Constraint.serverUrl+"/api/user/apps/login", parameters).responseObject(Login.Deserializer()) { request, response, result ->
            val(login, error) = result
            if (login != null && login.code == 100){
                TOKEN = login.data.access_token
            } else {
                this@WellcomeActivity.runOnUiThread {
                    Tools.NewToast(this@WellcomeActivity, "登录信息错误")
                }
            }
        }
    }

    private fun loadData(page: Int = 1){
        val parameters = listOf("pageIndex" to page, "pageSize" to 10, "ispicking" to 1)
        Fuel.post(Constraint.serverUrl + "/api/frontpano/searchpano", parameters).responseObject(TestSphereViewFragment.PickPano.Deserializer()) { request, response, result ->
            val (pano, error) = result
            if (pano != null && error == null){
                if (pano.data?.list?.isEmpty() == true)
                    return@responseObject
                val list = pano.data?.list!!
                if (!list.first().full_background_image_url.isEmpty())
                    loadPic(list.first().full_background_image_url)
            }
        }
    }

    private fun loadPic(url: String){
        Glide.with(this).load(url).preload()
    }
}
