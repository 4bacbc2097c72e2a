/*
 * Hosts a web page in a full-screen WebView, passes the user's login token to it as a cookie, and
 * routes its navigation and share requests to native screens. onCreate builds the title bar and
 * layout, then configures the WebView and loads the "url" extra; page-finish callbacks inject
 * scripts that call back through the JsToJava bridge. A timer-driven progress bar fakes progress
 * up to 90 until the page reports 100. The lifecycle methods pause and resume page audio and
 * release the timer and WebView.
 */
package com.brilano.sphereviewapp.fragment.find

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.MyApplication
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.ShareSheetActivity
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.tool.X5WebView
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.util.Timer
import kotlin.concurrent.schedule

class FindWebViewActivity: ShareSheetActivity() {
    //------------------------------webview------------------------------
    private var webView: X5WebView? = null
    /**
     * Becomes true after the first onPageFinished; onStart uses it so audio is only resumed on a
     * page that has loaded.
     */
    var isLoad = false
    private lateinit var progress_bar: ProgressBar

    //------------------------------alert------------
    internal  var progressBarTimer: Timer? = null


    //------------------------------Functional------------------------------

    private fun initWebView(){
        webView = findViewById<View>(R.id.webview) as X5WebView
        /**web页面url*/

        val extras = intent.extras!!
        // intent.extras is force-unwrapped, so starting without extras throws; a missing "url"
        // becomes an empty string.
        val urlstr = extras.getString("url")?:""
        val settings = webView!!.settings


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 混合内容用兼容模式（不加载 http 脚本）
            webView!!.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // settings 的设计
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.builtInZoomControls = true
        // 不使用缓存
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setGeolocationEnabled(true)

        settings.setSupportMultipleWindows(true);

        settings.setDefaultTextEncodingName("utf-8")

        settings.loadsImagesAutomatically = true

        CookieManager.getInstance().setAcceptThirdPartyCookies( webView!!, true)

        // Exposes JsToJava to page scripts as the global Android, which the scripts injected in
        // onPageFinished call.
        webView?.addJavascriptInterface(JsToJava(),"Android")

        webView?.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Completion goes through the finished branch, which stops the simulated timer and
                // fills the bar.
                if ( newProgress == 100 ){
                    startProgressBar(true)
                }
            }
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                runOnUiThread {
                    findViewById<TitleBar>(R.id.title_bar).setTitle(title)
                }

            }
        })
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isLoad = true
                webView?.let {
                    // Polls every 100 ms until no .pano-loading element exists, then reports once
                    // through tellPath and stops polling.
                    it.evaluateJavascript("""
var checkLoadingTimer = null;
checkLoadingTimer = setInterval(function(){
    if ( !document.querySelector(".pano-loading") ){
     Android.tellPath("start_loading");
    clearInterval(checkLoadingTimer);
}
},100);
                 """) {
                        println(it)
                    }
                }
                // The ${"$"} yields a literal $ inside the raw string. This runs on every
                // onPageFinished, and each run registers another beforeEach hook on the page's
                // router, so each route change hands its fullPath to jumpNewWindow.
                val evalStr = "javascript:" + """
               document.querySelector("#app").__vue__.${"$"}router.beforeEach((to , frome , next )=>{
                console.log( to.fullPath )
                Android.jumpNewWindow( to.fullPath )
            })
            
                """

                webView?.evaluateJavascript(evalStr) {
                    println(it)
                }

            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Only requests with a host are examined; returning true cancels the load here and
                // opens the URL in SphereWebViewActivity instead, while false lets this WebView
                // load it.
                request?.url?.host?.let {
                    if ( request.url.toString().contains( Constraint.urlBlock ) ){
                        println( request.url.toString() )
                        jump( request.url.toString() )
                        return true
                    } else{
                        return false
                    }
                }
                return false
            }
        }

        webView?.loadUrl(urlstr)

        startProgressBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.find_webview_activity)
        api = (this.applicationContext as MyApplication).api
        // initUI must run before initWebView, because it assigns the lateinit progress_bar that
        // startProgressBar uses at the end of initWebView.
        initUI()
        initWebView()
        setLoginInfo()
        initSdk()
    }

    override fun onResume() {
        super.onResume()
        // Re-sent on every resume so that a token gained or lost on another screen reaches the
        // page.
        setLoginInfo()
    }

    fun setLoginInfo(){
        // With token abc the cookie value is UserAccount=access_token=abc; with a null or empty
        // token it is UserAccount=access_token= with nothing after it.
        CookieManager.getInstance().setCookie(".panorama-site.example", "UserAccount=${if ( getTOKEN().isNullOrEmpty() ) "access_token=" else "access_token=${getTOKEN()!!}"}");
    }

    //------------------------------UI------------------------------
    private var api: IWXAPI? = null
    private fun initUI(){
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS )
        } else if( hasLollipop() ){
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigning systemUiVisibility replaces the Lollipop flags set above, so on M and
            // later LAYOUT_STABLE is dropped and a light status bar is requested.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        progress_bar = findViewById<ProgressBar>(R.id.progress_bar)

        val title_bar = findViewById<TitleBar>(R.id.title_bar)
        title_bar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        title_bar.setLeftTextColor(Color.WHITE)
        title_bar.setTitleColor(Color.BLACK)
        title_bar.setActionTextColor(Color.parseColor("#007aff"))
        title_bar.setLeftImageResource(R.drawable.back_icon_blue)
        title_bar.setLeftText("返回")
        title_bar.setTitle("")
        title_bar.setDividerColor(Color.GRAY)
        title_bar.setLeftClickListener{ this.finish() }

        //1.约束布局的根布局，对控件的约束，都在该根布局内完成
        val constraintLayout = findViewById<ConstraintLayout>(R.id.content_view)

        //2.约束集，一组控件位置约束的集合
        val constraintSet = ConstraintSet()

        //3.对根布局内的控件设置ID
        for ( child in constraintLayout.getChildren()) {
            // ConstraintSet works by view ID, so children without one get a generated ID before
            // the layout is cloned.
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
        }

        //4.把该控件所在的根布局加入该约束集以便统一管理。每一个约束集作用于它的根布局内的所有子布局
        constraintSet.clone(constraintLayout)

        //7.令title_bar处于屏幕顶
        constraintSet.connect(title_bar.id,  ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())

        //3.按照约束集中的约束内容，改变控件位置
        constraintSet.applyTo(constraintLayout)


        initShareSheet()
    }

    //------------------------------Lifecycle------------------------------
    override fun onPause() {
        super.onPause()
        // Pauses every audio element so the page stops playing while the screen is not in the
        // foreground.
        webView?.evaluateJavascript("""
            var audios = document.querySelectorAll( "audio" );
            for (var i = audios.length - 1; i >= 0; i--) {
                    audios[i].pause();
                }
                 """) {
            println(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // Only a page that has finished loading has audio elements worth resuming.
        if (isLoad){
            webView?.evaluateJavascript("""
            var audios = document.querySelectorAll( "audio" );
            for (var i = audios.length - 1; i >= 0; i--) {
                    audios[i].play();
                }
                 """) {
                println(it)
            }
        }
    }
    internal fun jump(url:String ){
        val intent = Intent(this, SphereWebViewActivity::class.java)
        intent.putExtra("url", url)
        Tools.jumpToOtherAcitvity(false, this, intent)
    }


    /**
     * Called with false when loading starts and with true when the page reports 100.
     */
    internal fun startProgressBar(finished:Boolean = false){
        // The running timer is cancelled, the bar is set to 100, and a separate one-shot timer
        // hides it 100 ms later.
        if( finished ){
            this.runOnUiThread {
                if (progressBarTimer != null) {
                    progressBarTimer!!.cancel()
                }
                progressBarTimer = null
                progress_bar.progress = 100
                Timer("progress_bar_hide", false).schedule(100) {
                    runOnUiThread { progress_bar.visibility = View.INVISIBLE }
                }
            }
        }else{
            this.runOnUiThread {
                progress_bar.progress = 0
                progress_bar.visibility = View.VISIBLE
            }

            progressBarTimer = Timer()
            // Starts at once and ticks every 16 ms, adding 1 while below 90, so from 0 the bar
            // reaches 90 after 90 ticks, about 1.44 s. It then holds there until the finished
            // call.
            progressBarTimer?.schedule( 0L, 16L ){
                runOnUiThread {
                    if ( progress_bar.progress < 90 ){
                        progress_bar.progress += 1 // 模拟率先增加到 90
                    }
                    if ( progress_bar.progress > 90  ){
                        progress_bar.progress = 90
                        if ( progressBarTimer != null ){
                            progressBarTimer!!.cancel()
                        }
                        progressBarTimer = null
                    }
                }
            }
        }
    }

    /**
     * Parses loose key:value text after removing backslashes and quotes. For
     * {"cmd":"share","title":"A","url":"u","cover":"c"} the text becomes
     * {cmd:share,title:A,url:u,cover:c}. Each lazy regex takes the key through the next comma,
     * giving cmd share, title A and url u. Cover runs to the end of the text, giving c once } is
     * removed. A key that is absent stays an empty string, and a value holding a comma is cut at
     * that comma.
     */
    fun getShareMsg(text: String): SimpleShare {
        var text = text.replace("\\","")
        text = text.replace("\"","")
        var cmd = ""
        var title = ""
        var url = ""
        var cover = ""

        Regex("cmd(.*?),").find(text)?.let {
            cmd = it.value
            cmd = cmd.replace("cmd:","")
            cmd = cmd.replace(",","")
        }
        Regex("title(.*?),").find(text)?.let {
            title = it.value
            title = title.replace("title:","")
            title = title.replace(",","")
        }
        Regex("url(.*?),").find(text)?.let {
            url = it.value
            url = url.replace("url:","")
            url = url.replace(",","")
        }
        Regex("cover(.*?)\$").find(text)?.let {
            cover = it.value
            cover = cover.replace("cover:","")
            cover = cover.replace("}","")
        }

        return SimpleShare( cmd = cmd , title = title, url = url, cover =  cover )
    }
    
    //------------------------------Lifecycle------------------------------
    override fun onDestroy() {
        // The timer is cancelled before the WebView is destroyed, so no later tick updates the
        // progress bar.
        if (progressBarTimer != null) {
            progressBarTimer!!.cancel()
        }
        progressBarTimer = null


        webView?.destroy()
        super.onDestroy()
    }
    //------------------------------JSBridege------------------------------
    inner class JsToJava{
        @JavascriptInterface
        fun webviewShare( text:String ){
            val params = text.split("|")
            if ( params.size == 3 ){
                runOnUiThread {
                    alertViewShow()
                    setShareWechatTitle(params[2])
                    setShareWechatUrl(params[1])
                }
            }
        }

        @JavascriptInterface
        fun share(text:String){
            val shareMsg = getShareMsg(text)
            println(shareMsg)
            // The share sheet opens only when the parsed cmd is share.
            if( shareMsg.cmd == "share" ){
                runOnUiThread {
                    alertViewShow()
                    setShareWechatTitle(shareMsg.title)
                    setShareWechatUrl(shareMsg.url)
                    setShareWeiboCoverUrl(shareMsg.cover)
                }
            }
        }

        @JavascriptInterface
        fun tellPath(text:String){
            println(text)
        }

        @JavascriptInterface
        fun jumpNewWindow( text:String ){
            runOnUiThread {
                val intent = Intent(this@FindWebViewActivity, FindWebViewActivity::class.java)
                intent.putExtra("url", "https://editor.panorama-site.example/webapp/#${text}")
                Tools.startActivityForResult(false,this@FindWebViewActivity, intent)
            }

        }
    }

    /**
     * code has no counterpart in getShareMsg and keeps its default of 0 there. Deserializer lets a
     * Fuel response body be parsed into this class with Gson.
     */
    data class SimpleShare(
        var code: Int = 0,
        val cmd: String = "",
        val title: String = "",
        val url: String = "",
        val cover: String = ""
    ) {
        class Deserializer : ResponseDeserializable<SimpleShare> {
            override fun deserialize(content: String): SimpleShare = Gson().fromJson(content, SimpleShare::class.java)
        }
    }

}
