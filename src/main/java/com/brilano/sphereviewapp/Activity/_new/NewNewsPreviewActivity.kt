/*
 * Shows the web page named by the "url" extra in a full-screen layout with a title bar, and links
 * that page to native code. onCreate sets up the window and title bar, then configures the WebView
 * and loads the page while a timer moves a progress bar toward 90, jumping to 100 when the page
 * reports full progress. After each page finishes, an injected script sends window.open through
 * the "Android" bridge and records audio elements that start playing, so onPause and onResume can
 * pause and resume them through the page's playedAduio array. onResume rewrites the login cookie
 * from TOKEN, and the bridge's phone call checks CALL_PHONE before opening the dialer.
 */
package com.brilano.sphereviewapp.Activity._new

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.new_news_preview_activity.*

class NewNewsPreviewActivity : NavigationActivity() {

    private var audioManager: AudioManager? = null
    // Non-null only while a load is in progress; cancelled and cleared when loading finishes, and
    // replaced when a new load starts.
    var progressBarTimer: Timer? = null //进度条计时器
    private var url = ""
    // Holds the latest page title from onReceivedTitle; it stays empty until the first title
    // arrives.
    var SHARE_TITLE = ""
    private var cookieDomain = ""

    private var audioListener = AudioManager.OnAudioFocusChangeListener {
        println("onAudioFocusChange------------------$it")
    }

    // The whole array is requested whenever any entry is missing, not just the missing ones.
    val permissions = arrayOf(
        Manifest.permission.CALL_PHONE
    )

    // Rebuilt on every permission check with the permissions not yet granted; only whether it is
    // empty is used.
    val mPermissionList = ArrayList<String>()
    // Must run after setContentView, because it looks up the title bar and the root
    // ConstraintLayout; it relies on nativeBarHeight and getChildren from the base class.
    fun loadView() {

        //设置底部和状态栏
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView
            decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            setImmersive(true)//虚拟按键
        }
        // This assignment replaces the flags set above, so LAYOUT_STABLE is dropped and light
        // status-bar icons are requested on every version.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        titleBar.setTitleColor(Color.parseColor("#333333"))
        titleBar.setActionTextColor(Color.parseColor("#333333"))
        titleBar.setLeftVisible(true)
        titleBar.setLeftText("返回")
        titleBar.setLeftTextColor(Color.parseColor("#333333"))
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setTitle("文章预览")
        titleBar.setDividerColor(Color.parseColor("#47232323"));
        titleBar.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        titleBar.setActionTextColor(Color.parseColor("#333333"))
        // 布局配置
        val constraintSet = ConstraintSet()

        // 由于全面屏使布局开始于屏幕顶部,需要填充"导航栏"区域,使导航栏下内容显示在屏幕内
        for (v in getChildren(findViewById(R.id.view))) {
            if (v.id == View.NO_ID) {
                v.id = View.generateViewId()
            }
        }
        // Cloning the current constraints and applying them back keeps all other constraints and
        // only pins the title bar's top to the parent top plus nativeBarHeight, so content starts
        // below the area the full-screen flags draw under.
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))
        // 顶部导航的约束
        constraintSet.connect(
            titleBar.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            nativeBarHeight
        )
        //commit更改
        constraintSet.applyTo(view)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // A null or empty TOKEN still writes the cookie, with an empty token value, so any earlier
    // token for that name is replaced.
    fun setLoginInfo() {
        val token = if (TOKEN.isNullOrEmpty()) "" else TOKEN;
        CookieManager.getInstance()
            .setCookie(".news-preview.example", "UserAccount=access_token=${token}")
    }

    /**
     * 进度条相关
     */
    fun startProgressBar(finished: Boolean = false) {
        // Finishing stops the timer, shows 100, and hides the bar 100 ms later on a separate
        // one-shot timer, so the full bar is briefly visible.
        if (finished) {
            this.runOnUiThread {
                //手动隐藏进度条
                progressBarTimer?.cancel()
                progressBarTimer = null
                progress_bar.progress = 100
                Timer("progress_bar_hide", false).schedule(object : TimerTask() {
                    override fun run() {
                        this@NewNewsPreviewActivity.runOnUiThread { progress_bar.visibility = ProgressBar.INVISIBLE }
                    }
                }, 100L)
            }
            return
        }
        // The reset to 0 is posted to the UI thread, while the new timer below is created right
        // away on the calling thread.
        this.runOnUiThread {
            progress_bar.progress = 0
            progress_bar.visibility = ProgressBar.VISIBLE
        }
        // Cancelling first keeps two timers from ticking the same bar when loads overlap.
        progressBarTimer?.cancel()
        progressBarTimer = Timer()
        // Ticks every 16 ms, adding 1 while the bar is below 90, so from 0 it reaches 90 after
        // about 90 × 16 = 1440 ms and holds there until loading finishes.
        progressBarTimer?.schedule(object : TimerTask() {
            override fun run() {
                this@NewNewsPreviewActivity.runOnUiThread {
                    if (progress_bar.progress < 90) {
                        progress_bar.progress++
                    }
                    if (progress_bar.progress > 90) {
                        progress_bar.progress = 90
                        progressBarTimer?.cancel()
                        progressBarTimer = null
                    }
                }
            }
        }, 0, 16)
    }

    // The order matters: the layout must exist before loadView, and url must be read before
    // initWebview loads it; a missing extra leaves url empty.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_news_preview_activity)
        loadView()
        url = intent.getStringExtra("url") ?: ""
        initWebview()
    }

    private fun initWebview() {

        // 获取web设置
        val webSettings = web_view.settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            web_view.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webSettings.javaScriptEnabled = true;// 启用JS脚本
        webSettings.allowFileAccess = true
        webSettings.setBuiltInZoomControls(true)// 显示缩放按钮（wap网页不支持）
        // Every load fetches from the network instead of using the cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.databaseEnabled = true

        /**
         * webview可以建立localStorage数据库
         */
        webSettings.domStorageEnabled = true
        /**
         * webview可以定位了
         */
        webSettings.setGeolocationEnabled(true)


        /**
         * 启用SupportMultipleWindows，点击a标签的超链接，按钮，
         */
        webSettings.setSupportMultipleWindows(true)

        // 设置编码
        webSettings.defaultTextEncodingName = "utf-8"

        webSettings.loadsImagesAutomatically = true

        WebView.setWebContentsDebuggingEnabled(true)//debug的时候可以打开

        val cookieManager = CookieManager.getInstance()
        // Lets pages embedded in the WebView set and read their own cookies.
        cookieManager.setAcceptThirdPartyCookies(web_view, true)

        web_view.webViewClient = object : WebViewClient() {
            //页面加载结束时注入脚本：接管 window.open，并记录播放过的音频
            override fun onPageFinished(webview: WebView?, s: String?) {
                // The script runs after every finished load, so playedAduio is declared again for
                // each page and only audio elements present at that moment get listeners; an
                // element that plays twice is pushed twice.
                super.onPageFinished(webview, s)
                //在js中调用window.open（）的,hook链接点击事件处理
                web_view.evaluateJavascript(
                    """
                    window.open = function(url){
                        Android.open(url);
                    }
                    
                       
                    var playedAduio = [];
                    var allAudio = document.body.querySelectorAll('audio');
                    allAudio.forEach(audio =>{
                        audio.addEventListener('playing' , e=>{
                        playedAduio.push(audio);
                        })
                    })
                    
                 """, object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            println(value)
                        }
                    })
            }

            /**
             * 防止加载网页时调起系统浏览器
             * @param view
             * @param url
             * @return
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Loading each requested URL in this WebView and returning true keeps navigation
                // inside the activity instead of handing it to another app.
                web_view.loadUrl(url)
                return true
            }

        }

        //页面加载
        val webChromeClient: WebChromeClient = object : WebChromeClient() {
            // The title bar and SHARE_TITLE follow the latest title; a null title becomes empty.
            override fun onReceivedTitle(webview: WebView?, pageTitle: String?) {
                super.onReceivedTitle(webview, pageTitle)
                this@NewNewsPreviewActivity.runOnUiThread {
                    findViewById<TitleBar>(R.id.titlebar).setTitle(pageTitle ?: "")
                    SHARE_TITLE = pageTitle ?: ""
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Only 100 ends the bar; lower values are ignored because the timer drives the
                // bar's progress.
                if (newProgress == 100) {
                    startProgressBar(true)
                }
            }
        }
        web_view.webChromeClient = webChromeClient
        // The name "Android" must match the object the injected script calls.
        web_view.addJavascriptInterface(JsToJava(), "Android")

        // While the WebView has focus, Back steps through its history; when there is no history,
        // false lets the activity handle the key.
        web_view.setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {//按下
                if (keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack()) { // 表示按返回键
                    web_view.goBack() // 后退
                    return@setOnKeyListener true // 已处理
                }
            }
            false
        }
        println("$$$$$$$$$$$$$$$  $url")
        web_view.loadUrl(url)
        // The bar starts after loadUrl; it is stopped only by onProgressChanged reaching 100.
        startProgressBar()
    }


    // If no page has finished loading yet, playedAduio is undefined in the page and the script
    // fails there; the native side only prints the callback value.
    override fun onPause() {
        super.onPause()
        // 将正在播放的音频暂停
        web_view.evaluateJavascript(
            """
            playedAduio.forEach(audio=>{
             audio.pause()
            })
        """, { s ->
                println(s)
            })
    }

    // Plays every recorded element again, including ones the user had already paused, because the
    // array keeps any element that ever started playing.
    override fun onResume() {
        super.onResume()
        // 设置登录 cookie
        setLoginInfo()
        // 继续播放之前播放过的音频
        web_view.evaluateJavascript(
            """
            playedAduio.forEach(audio=>{
             audio.play()
            })
        """, { s ->
                println(s)
            })
    }

    // Cancelling the timer stops ticks from posting to a destroyed view; the WebView is detached
    // from its parent before it is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        progressBarTimer?.cancel()
        // 离开的时候销毁
        view.removeView(web_view)
        web_view.destroy()
    }

    // Handles Back when the WebView lacks focus, with the same rule as its key listener: go back
    // in history if possible, otherwise use the default handling, which finishes the activity.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (web_view != null && web_view.canGoBack()) {
                // goBack()表示返回webView的上一页面
                web_view.goBack()
                return true
            }
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    // JavascriptInterface methods are called off the UI thread, so open posts its WebView work to
    // the UI thread.
    inner class JsToJava {
        @JavascriptInterface
        fun tell(text: String) {
            println(text)
        }

        @JavascriptInterface
        fun open(text: String) {
            println(text)
            this@NewNewsPreviewActivity.runOnUiThread {
                this@NewNewsPreviewActivity.web_view.loadUrl(text)
                this@NewNewsPreviewActivity.startProgressBar()
            }
        }

        /**
         * The number is stored first, because the call may happen later in
         * onRequestPermissionsResult instead of through this callback.
         */
        @JavascriptInterface
        fun phone(text: String) {
            phoneNumber = text
            initCallPhonePermission {
                callPhone()
            }
        }
    }

    val mRequestCode = 1
    // The callback runs only when nothing is missing; otherwise it is dropped and the request
    // result decides what to do.
    fun initCallPhonePermission(callback: () -> Unit) {
        mPermissionList.clear()

        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[i]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                mPermissionList.add(permissions[i])
            }
        }

        if (mPermissionList.isEmpty()) {
            callback()
        } else {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode)
        }
    }

    private var phoneNumber: String = ""
    // ACTION_DIAL opens the dialer with the number filled in and does not place the call; an empty
    // number does nothing.
    fun callPhone() {
        if (phoneNumber.isEmpty()) {
            return
        }
        val intent = Intent(Intent.ACTION_DIAL);
        val data = Uri.parse("tel:" + phoneNumber);
        intent.setData(data);
        startActivity(intent);
    }

    // Builds the same dialer intent as callPhone and is used when a permission is denied.
    private fun goDial () {
        if (phoneNumber.isEmpty()) {
            return
        }
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:" + phoneNumber)
        intent.data = data
        startActivity(intent)
    }

    // With the single-entry permission array, a grant calls callPhone once, and a denial shows a
    // toast, opens the dialer and returns; an empty result array, as when the request is
    // cancelled, does nothing.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == mRequestCode) {
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Tools.NewToast(this, "您有未授予的权限，可能影响使用");
                    goDial()
                    return
                }
                callPhone()
            }
        }
    }


}
