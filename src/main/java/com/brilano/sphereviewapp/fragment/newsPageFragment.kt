/*
 * Shows a news web app inside a WebView hosted by this fragment and links the page's JavaScript to
 * native screens. onCreateView inflates the layout, pushes the nav bar down by
 * getNativeBarHeight() through a ConstraintSet, then initWebView sets up the WebView, loads the
 * page and starts a simulated progress bar. That bar is driven by a Timer held in
 * progressBarTimer: it creeps toward 90 until the chrome client reports 100. After each page
 * finishes, injected scripts hook the page's Vue router, so route changes call JsToJava, which
 * toggles the back button, opens share dialogs, starts activities or shows a LoginFragment. The
 * login token is written as a cookie before each load or reload and on every resume.
 */
package com.brilano.sphereviewapp.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintSet
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity._new.NewAuthorDetailActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.find.FindWebViewActivity
import java.util.Timer
import java.util.TimerTask

class newsPageFragment : BaseFragmet() {

    private lateinit var _view : View
    private lateinit var progress_bar : ProgressBar
    var isFirst : Boolean = true

    private lateinit var webView : WebView

    private var isWebViewLoadFinish  = false

    private  var right_btn : Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {

        _view = inflater.inflate(R.layout.news_page_fragment, container, false)
        progress_bar = _view.findViewById(R.id.progress_bar)

        var btn = _view.findViewById<Button>(R.id.left_btn)
        // webView is assigned later, in initWebView, but this listener only runs on a click, which
        // comes after onCreateView has returned.
        btn.setOnClickListener {
            if (webView.canGoBack()){
                webView.goBack()
            }
        }

        // 导航栏顶部与父布局顶部间隔 getNativeBarHeight()
        var contentLayout = _view.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.contentView)
        var  nvBar = _view.findViewById<View>(R.id.nvban )
        var contentSetConstraintLayout = ConstraintSet()
        // ConstraintSet.clone needs every child to have an id, so children without one get a
        // generated id before cloning.
        getChildren(contentLayout).forEach {
            if (  it.id == View.NO_ID  ){
                it.id = View.generateViewId()
            }
        }
        contentSetConstraintLayout.clone(contentLayout)
        // Pins the nav bar's top to the parent's top with a margin of getNativeBarHeight() pixels.
        contentSetConstraintLayout.connect( nvBar.id , ConstraintSet.TOP , ConstraintSet.PARENT_ID , ConstraintSet.TOP ,   getNativeBarHeight()    )
        contentSetConstraintLayout.applyTo(contentLayout)
        initWebView()

        return _view
    }

    /**
     * Rewrites the cookie first so the reloaded request carries the current token; unlike
     * reloadWeb, it does not restart the progress bar.
     */
    fun reload(){
        setLoginInfo()
        webView.reload()
    }

    private fun initWebView(){

        webView =   _view.findViewById<WebView>(R.id.web_view)

        WebView.setWebContentsDebuggingEnabled(true)

        val settings = webView.getSettings()
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)
        settings.setAllowFileAccess(true)
        settings.setSupportZoom(true)
        // LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE


        webView.webViewClient = MyWebViewClient()
        // The name "Android" must match the window.Android calls in the scripts injected by
        // MyWebViewClient.
        webView.addJavascriptInterface(JsToJava(), "Android")

        //开启调试模式
        WebView.setWebContentsDebuggingEnabled(true)

        val webChromeClient =  object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // At 100 the bar is finished: the timer stops, the bar fills and it hides 100 ms
                // later.
                if (newProgress == 100) {
                    //加载完毕
                    startProgressBar(true)
                }
            }
        }

        webView.setWebChromeClient(webChromeClient)

        //加载URL
        loadWeb()

        //缓慢的开启progressBar 加速
        startProgressBar()

    }

    /**
     * With finished=false it resets the bar to 0 and starts a timer that adds 1 every 16 ms, so
     * going from 0 to 90 takes about 90 ticks, roughly 1.44 s; finished=true ends the run.
     */
    private fun startProgressBar(finished:Boolean = false){

        //加载完毕 progressBar
        if (finished){
            //停止计时器
            requireActivity().runOnUiThread {
                progressBarTimer?.cancel()
                progressBarTimer = null
                progress_bar.progress = 100
                // A one-shot timer hides the full bar after 100 ms so 100 is briefly visible;
                // getActivity() is null-checked because the fragment may be detached by then.
                Timer("progress_bar_hide", false).schedule(object : TimerTask() {
                    override fun run() {
                        getActivity()?.runOnUiThread { progress_bar.visibility = View.INVISIBLE }
                    }
                }, 100)
            }
            // Returning here keeps the finish call from starting a new creep.
            return
        }
        //开始progress_bar
        this.requireActivity().runOnUiThread {
            progress_bar.progress = 0
            progress_bar.visibility = View.VISIBLE
        }

        //允许计时器
        progressBarTimer?.cancel()
        progressBarTimer = Timer()
        progressBarTimer?.schedule(object : TimerTask() {
            override fun run() {
                requireActivity().runOnUiThread {
                    // Progress increases by one per tick only below 90 and is held there, so only
                    // the chrome client's 100 completes the bar.
                    if (progress_bar.progress < 90) {
                        progress_bar.progress = progress_bar.progress + 1
                    }
                    if (progress_bar.progress > 90) {
                        //设置90
                        progress_bar.progress = 90
                        //停止计时器
                        progressBarTimer?.cancel()
                        progressBarTimer = null
                    }
                }
            }
        }, 0, 16)

    }

    /**
     * Shared by the start path, each tick, the finish path and onDestroyView; null means no creep
     * is running.
     */
    internal var progressBarTimer: Timer? = null

    /**
     * The cookie is set before loadUrl so the first request already carries the token.
     */
    fun loadWeb(){
        setLoginInfo()
        webView.loadUrl("https://editor.panorama-news.example/webapp/#/news")
    }


    /**
     * Restarts the creeping bar, rewrites the cookie and reloads, all posted to the UI thread.
     */
    fun reloadWeb(){

        this.requireActivity().runOnUiThread {
            //开始progress_bar
            progress_bar.progress = 1
            startProgressBar()
            setLoginInfo()
            webView.reload()
        }

    }


    inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            isWebViewLoadFinish = false
        }

        /**
         * Both scripts are injected again each time a page finishes.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            isWebViewLoadFinish = true


            // Watches the root Vue instance's $route. Every route change reports the current href
            // through Android.tellPath. On "/Articalpage" it also binds #shareBtn so a click sends
            // "shareArtical|url|title", the three-field string that webviewShare splits.
            val vueSpyJavascriptCode = """javascript:
                       document.querySelector("#app").__vue__.${"$"}watch('${"$"}route', function (to, from) {
         console.log(to.path)
         console.log("-->")
         let path = to.path
         if (path === "/Articalpage") {

            console.log(window.location.href)
            var articalTitle = document.querySelector(".articalTitle")
            console.log(articalTitle)
            Android.tellPath(window.location.href);

            let btn = document.querySelector("#shareBtn");
            if (btn != undefined) {
               btn.onclick = function () {
                  let url = window.location.href;
                  let title = "" + document.querySelector(".articalTitle").innerHTML;
                  Android.webviewShare("shareArtical|" + url + "|" + title)
                 }
               }

            } else {
               Android.tellPath(window.location.href);
            }
         })
                """

            webView.evaluateJavascript(vueSpyJavascriptCode, object : ValueCallback<String> {
                override fun onReceiveValue(s: String?) {
                    println(s)

                }
            })


            // Registers a global router beforeEach guard that passes each navigation's fullPath to
            // Android.jumpNewWindow.
            val js = """javascript:
               document.querySelector("#app").__vue__.${"$"}router.beforeEach((to , frome , next )=>{
                console.log( to.fullPath )
                Android.jumpNewWindow( to.fullPath )
            })
            
                """

            // Looks the WebView up through the fragment's view; if the view is gone, getView() is
            // null and this script is skipped.
            getView()?.findViewById<WebView>(R.id.web_view)?.evaluateJavascript(js, object : ValueCallback<String> {
                override fun onReceiveValue(s: String?) { println(s) }})

        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            println("shouldOverrideUrlLoading>>>>>>")
            println(request?.url.toString())
            if (request?.url?.host != null) {
                if (request.url.toString().contains("news")) {
                    return true
                }
            }
            return false
        }
    }



    //JS和原生交互桥梁类
    inner class JsToJava {

        /**
         * The WebView calls these bridge methods from page JavaScript on a background thread,
         * which is why methods that touch views post to the UI thread.
         */
        @JavascriptInterface
        fun show(text : String){
            println(text)
        }


        /**
         * The back button shows only when the href ends in a digit: ".../detail/42" ends in '2'
         * and shows it, while "#/news" ends in 's' and hides it. Calling last() on an empty string
         * throws.
         */
        @JavascriptInterface
        fun tellPath(text : String){
            println("tell--Path....")
            val activity = getActivity()
            if (activity != null) {
                activity.runOnUiThread(Runnable {

                    if( text.last().toString().toIntOrNull() != null ){
                        getView()!!.findViewById<Button>(R.id.left_btn).visibility = View.VISIBLE
                    }else{
                        getView()!!.findViewById<Button>(R.id.left_btn).visibility = View.INVISIBLE
                    }


                })
            }


        }

        /**
         * Parses the text with getShareMsg, and only when cmd is "share" opens MainActivity's
         * share dialog with the title, url and cover.
         */
        @JavascriptInterface
        fun share(text : String  ){
            var msg = getShareMsg(text)
            println(msg)
            if ( msg.cmd == "share" ){

                var mainActivity = (getActivity() as MainActivity)
                getActivity()?.runOnUiThread(Runnable {
                    mainActivity.alertViewShow()
                    mainActivity.setShareWechatTitle(msg.title)
                    mainActivity.setShareWechatUrl(msg.url)
                    mainActivity.setShareWeiboCoverUrl(msg.cover)
                })
            }
        }


        @JavascriptInterface
        fun webviewShare(text: String) {

            // Expects exactly three '|' fields: "shareArtical|U|T" gives the url U and the title
            // T, and the first field is not checked. A title containing '|' gives more than three
            // parts, and then nothing happens.
            var params = text.split("|")

            if ( params.size == 3){
                var mainActivity = (getActivity() as MainActivity)
                getActivity()?.runOnUiThread({
                    mainActivity.alertViewShow()
                    mainActivity.setShareWechatTitle( params[2] )
                    mainActivity.setShareWechatUrl(params[1])
                })
            }
        }



        /**
         * text is a router fullPath appended after '#' to the web app address, so
         * "/Articalpage?id=5" opens that same route in FindWebViewActivity.
         */
        @JavascriptInterface
        fun jumpNewWindow( text: String ){
            println(text)
            requireActivity().runOnUiThread{
                val intent = Intent(requireContext(), FindWebViewActivity::class.java)
                intent.putExtra("url", "https://editor.panorama-news.example/webapp/#" + text)
                Tools.startActivityForResult(false,requireActivity(), intent);
            }
         }


        /**
         * Opens a LoginFragment through MainActivity.replaceCard, giving it the string
         * "newsPageFragment", unless one is already present in the activity's fragment manager.
         */
        @JavascriptInterface
        fun login( text: String ){

            println("??????????")

            requireActivity().runOnUiThread{
                  // 判断loginFragment是否存在
                  val fragments = requireActivity().supportFragmentManager.fragments
                  fragments.forEach {
                      // return@runOnUiThread leaves the whole posted lambda, not just this forEach
                      // step, so no second LoginFragment is created.
                      if( it is LoginFragment ){
                          //函数退出
                          return@runOnUiThread
                        }
                  }

                  val loginFragment = LoginFragment()
                  // 设置刷新 页面
                  loginFragment.setRefreshFragment("newsPageFragment")
                  val mainActivity = (requireActivity() as MainActivity)
                  mainActivity?.replaceCard(loginFragment)
            }
        }

        /**
         * text must parse as an Int: "123" opens NewAuthorDetailActivity with the extra
         * userID=123, while "abc" or "" does nothing.
         */
        @JavascriptInterface
        fun authorDetail( text: String ){
            requireActivity().runOnUiThread(Runnable {
                var userID = text.toIntOrNull()
                if (userID != null )
                {
                    // 进行页面跳转
                    var intent = Intent(requireActivity(), NewAuthorDetailActivity::class.java)
                    intent.putExtra("userID", userID)
                    Tools.jumpToOtherAcitvity(false, requireActivity(), intent)
                }
            })

        }
    }

    /**
     * Every field has a default; Deserializer turns a JSON string into an instance with Gson,
     * while getShareMsg builds instances by regex instead.
     */
    data class SimpleShare(var code :Int =0 , val cmd :String = "" ,val title :String = "" , val url :String = "" ,val cover : String = ""){
        class Deserializer : ResponseDeserializable<SimpleShare> {
            override fun deserialize(content: String): SimpleShare {
                return Gson().fromJson(content, SimpleShare::class.java)
            }
        }
         }


    /**
     * Same dialog setup as the bridge's share, but called from native code with values that are
     * already separate.
     */
    fun shareWithAcitvity( title : String , url : String ,  cover : String  ){
        var mainActivity = (getActivity() as MainActivity)
        mainActivity.alertViewShow()
        mainActivity.setShareWechatTitle( title )
        mainActivity.setShareWechatUrl( url )
        mainActivity.setShareWeiboCoverUrl( cover )
    }


    /**
     * With the token "abc" the cookie becomes "UserAccount=access_token=abc"; with a null or empty
     * token it becomes "UserAccount=access_token=". It is set on the domain, and third-party
     * cookies are allowed for this WebView.
     */
    fun setLoginInfo(){
         var cookie = if ( getTOKEN().isNullOrEmpty()  )  "access_token=" else "access_token=" + getTOKEN()!!
        var cookieManager = CookieManager.getInstance()
        var cookieString = "UserAccount=$cookie"
        var domain: String = ".panorama-news.example"
        cookieManager.setCookie(domain, cookieString)
        cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
     }

    /**
     * Strips backslashes and quotes, then takes each field up to the next comma and cover up to
     * the end. For example, {"cmd":"share","title":"T","url":"U","cover":"C"} becomes
     * {cmd:share,title:T,url:U,cover:C}, which gives "share", "T", "U" and "C". A value containing
     * a comma is cut at that comma.
     */
    fun getShareMsg(text: String) : SimpleShare {
        val simpleText = text.replace("\\","").replace("\"","")
        // cmd
        val cmdRegx = Regex("cmd(.*?),")
        // result
        val cmd = cmdRegx.find(simpleText)?.value?.replace("cmd:","")?.replace(",","") ?: ""

        // title
        val shareTitleRegx = Regex("title(.*?),")
        // result
        val title = shareTitleRegx.find(simpleText)?.value?.replace("title:","")?.replace(",","") ?: ""

        // url
        val urlRegx = Regex("url(.*?),")
        // result
        val url = urlRegx.find(simpleText)?.value?.replace("url:","")?.replace(",","") ?: ""

        // cover
        val coverRegx = Regex("cover(.*?)$")
        // result
        val cover = coverRegx.find(simpleText)?.value?.replace("cover:","")?.replace("}","") ?: ""

        // code is always 0 for results built here.
        return SimpleShare(0,cmd,title,url,cover)
     }



    /**
     * Maps hide and show to onPause and onResume, so showing the fragment again rewrites the login
     * cookie.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
         hidden?.let {
            if (true == hidden) onPause() else onResume()
        }
    }

    /**
     * Rewriting the cookie here lets a token obtained elsewhere, for example after login, apply to
     * the next request.
     */
    override fun onResume() {
        super.onResume()
        //重置登陆信息
        setLoginInfo()
    }

    /**
     * Stops the creep timer so its ticks don't call requireActivity after the view is gone, which
     * would throw if the fragment is detached.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        progressBarTimer?.cancel()
    }
}
