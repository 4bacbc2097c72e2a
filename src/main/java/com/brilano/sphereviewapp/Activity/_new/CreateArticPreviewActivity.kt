/*
 * Shows an HTML string passed through the intent extra "htmlString" in a WebView under a custom
 * title bar, with a simulated loading bar. onCreate sets up the system bars and title bar first,
 * then reads the extra, configures and loads the WebView and starts the bar ticking. When the
 * WebChromeClient reports progress 100, the bar fills and hides. The progressBarTimer field is
 * shared by the ticking task and the finish path, and both cancel and clear it on the UI thread.
 * Back presses step back through WebView history before closing the activity, and onDestroy stops
 * the timer and destroys the WebView.
 */
package com.brilano.sphereviewapp.Activity._new

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar

import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class CreateArticPreviewActivity : NavigationActivity() {

    /**
     * Stays empty when the extra is missing, so the WebView then loads an empty page.
     */
    private var htmlString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_artic_preview_activity)
        loadView()
        // Must be read before initWebview, which loads htmlString right away.
        htmlString = intent.getStringExtra("htmlString") ?: ""
        initWebview()
    }

    /**
     * Holds the running tick timer; the finish path cancels it and sets it back to null.
     */
    var progressBarTimer:Timer? = null
    /**
     * With finished false, the bar resets to 0 and gains 1 every 16 ms until it reaches 90, which
     * takes about 90 ticks or roughly 1.4 s, and it stays at 90 until the page reports 100. With
     * finished true, the ticks stop, the bar jumps to 100 and is hidden 100 ms later.
     */
    private fun startProgressBar(finished:Boolean = false){
        if(finished){
            runOnUiThread(object :Runnable{
                override fun run() {
                    progressBarTimer?.cancel()
                    progressBarTimer = null
                    findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                    // The one-shot Timer runs on its own thread, so hiding the bar is posted back
                    // to the UI thread.
                    Timer("progress_bar_hide").schedule(100) {
                        runOnUiThread { findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE }
                    }
                }
            })
            return
        }
        runOnUiThread(object :Runnable{
            override fun run() {
                findViewById<ProgressBar>(R.id.progress_bar).progress = 0
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            }
        })
        // TimerTask runs off the main thread, so each tick posts its view change through
        // runOnUiThread.
        progressBarTimer = Timer()
        progressBarTimer?.schedule(object :TimerTask(){
            override fun run() {
                runOnUiThread(object :Runnable{
                    override fun run() {
                        if(findViewById<ProgressBar>(R.id.progress_bar).progress < 90){
                            findViewById<ProgressBar>(R.id.progress_bar).progress += 1
                        }
                        if(findViewById<ProgressBar>(R.id.progress_bar).progress > 90){
                            findViewById<ProgressBar>(R.id.progress_bar).progress = 90
                            progressBarTimer?.cancel()
                            progressBarTimer = null
                        }
                    }
                })
            }
        }, 0, 16)
    }

    private fun initWebview(){
        // 初始化WebView
        val settings: WebSettings = findViewById<WebView>(R.id.web_view).settings
        // mixedContentMode exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<WebView>(R.id.web_view).settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        settings.javaScriptEnabled = true // 设置是否支持javaScript
        settings.allowFileAccess = true //设置是否支持文件访问
        settings.setBuiltInZoomControls(true) //设置是否支持内置的缩放控件
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存
        settings.setDatabaseEnabled(true); //设置是否编写数据库
        settings.setDomStorageEnabled(true); //是否打开DOM存储方式
        settings.setGeolocationEnabled(true); //设置是否支持地理位置
        settings.setSupportMultipleWindows(true); //是否支持多窗口
        settings.setDefaultTextEncodingName("utf-8"); //设置编码
        settings.setLoadsImagesAutomatically(true); //设置是否加载图片
        // This flag is static and applies to every WebView in the app process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true) //开启WebView调试

        // An empty WebViewClient keeps link navigation inside this WebView rather than handing
        // URLs to another app.
        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient(){


        }

        findViewById<WebView>(R.id.web_view).webChromeClient = object : WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Intermediate values are ignored; only completion ends the simulated bar.
                if(newProgress == 100){
                    startProgressBar(true)
                }
            }
        }

        // This handles back while the WebView has focus; returning false passes the key on to the
        // activity's onKeyDown.
        findViewById<WebView>(R.id.web_view).setOnKeyListener(object :View.OnKeyListener{
            override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent): Boolean {
                //返回键的作用，通过监听返回键来返回上一个网页
                if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (findViewById<WebView>(R.id.web_view).canGoBack()) { //false表示webView无法再回退
                        findViewById<WebView>(R.id.web_view).goBack() //后退方法
                        return true
                    }
                }
                return false
            }
        })

        // With a null base URL, relative links and resources in htmlString have no site to resolve
        // against.
        findViewById<WebView>(R.id.web_view).loadDataWithBaseURL(null,htmlString, "text/html", "utf-8", null)

        startProgressBar()
    }

    fun loadView() {

        // On KitKat only the status bar is made translucent; from Lollipop on, the layout extends
        // under the system bars and the status bar is drawn transparent.
        if (this.hasKitKat() && !this.hasLollipop()) {
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (this.hasLollipop()) {
            //透明导航栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            val decorView: View = window.getDecorView();
            val option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.systemUiVisibility = option;
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.statusBarColor = Color.TRANSPARENT
            setImmersive(true)
        }


        //深色状态栏文字
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.titleColor = Color.parseColor("#333333")
        titleBar.setActionTextColor(Color.parseColor("#333333"))

        titleBar.leftVisible = true
        titleBar.leftText = "返回"
        titleBar.setLeftTextColor(Color.parseColor("#333333"))
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)

        titleBar.title = "文章预览"

        titleBar.dividerColor = Color.parseColor("#47232323")



        // 导航栏显示相关
        titleBar.setLeftClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })

        titleBar.setActionTextColor(Color.parseColor("#333333"))

        // ConstraintSet.clone fails if any child of the ConstraintLayout lacks an id, so views
        // without one get a generated id first.
        val constraintSet = ConstraintSet()
        for (view in findViewById<ConstraintLayout>(R.id.view).children) {
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
        }
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))
        // Puts the title bar's top at the parent's top with a margin of getNativeBarHeight()
        // pixels, clearing the status bar area the full-screen layout draws under.
        constraintSet.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, this.getNativeBarHeight())
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.view))

    }

    override fun onDestroy() {
        super.onDestroy()
        progressBarTimer?.cancel()

        // 先取出WebView，移出布局后就无法再通过id找到
        val webView = findViewById<WebView>(R.id.web_view)

        // The WebView is detached from its parent before destroy() is called on it.
        findViewById<ConstraintLayout>(R.id.view).removeView(webView)
        webView.destroy()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Falls back to the default back handling when the layout has no web_view.
            if (findViewById<WebView>(R.id.web_view) == null) return super.onKeyDown(keyCode, event);
            if (findViewById<WebView>(R.id.web_view).canGoBack()) {
                findViewById<WebView>(R.id.web_view).goBack();
                true
            } else {
                // 如果页面的历史记录不能回退，关闭该页面
                super.onKeyDown(keyCode, event)
            }
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

}
