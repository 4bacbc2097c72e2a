/*
 * Shows the web page named by the "url" intent extra in a full-screen X5 web view and adds native
 * controls around it: back navigation, WeChat sharing, and praise and collect requests to the
 * app's server. onCreate configures the view and wires every listener. The chrome client stores
 * the page title for sharing. Once the page finishes, an injected script calls back through the
 * "Android" bridge when the panorama loading element is gone, and that callback reveals the share
 * and praise buttons. Sharing opens an animated alert panel whose two buttons send the page to a
 * chat or to the timeline, with a server-fetched thumbnail when one is available.
 */
package com.brilano.sphereviewapp.Activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.TestSphereViewFragment
import com.brilano.sphereviewapp.tool.X5WebView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.wang.avi.AVLoadingIndicatorView

/**
 * Relies on NavigationActivity for getTOKEN(); every other member used here is defined in this
 * class.
 */
class SphereWebViewActivity : NavigationActivity() {


    private var webView: X5WebView? = null
    private val ShareUrl = ""
    /**
     * Set once in onCreate from the "url" extra. Share, praise and collect all read it, and the
     * last two take its last path segment as the panorama id.
     */
    private var shareUrl = ""
    /**
     * Null until the page reports a title. The share listener then falls back to
     * Constraint.defaultShareTitle, and onReceivedTitle stores an empty string rather than null.
     */
    var shareTitle: String? = null

    private var titleTv: TextView? = null
    private var shareBtn: ImageView? = null


    /**
     * Stays true until loading progress first reaches 100. After that the spinner is never shown
     * again, even when later pages load.
     */
    var isFirst = true

    /**
     * Steps back through the web view's history first and only closes the activity when there is
     * nothing left to go back to.
     */
    private val back = object : View.OnClickListener {
        override fun onClick(view: View?) {
            webView.let {
                if(it!=null){
                    if(it.canGoBack()){
                        it.goBack()
                        return
                    }
                }
            }
            finish()
        }
    }

    /**
     * Does nothing until shareUrl is known. Otherwise it copies the current title and URL into the
     * fields read by the alert panel's share buttons, so those buttons send whatever was captured
     * at the moment the panel opened.
     */
    private val share = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (shareUrl.length==0){
                return
            }
            shareWechatTitle = shareTitle ?: Constraint.defaultShareTitle
            shareWechatUrl = shareUrl
            alertViewShow()
        }
    }

    /**
     * Handles title updates, pop-up windows and the loading indicator for the main web view.
     */
    private val webChromeClient = object :WebChromeClient(){
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            shareTitle = title ?: ""
        }

        // Runs for pages that open a new window, which the settings allow through
        // setSupportMultipleWindows(true). The child view is never displayed: its client hands the
        // first URL it is asked to load to an external browser activity and consumes the load.
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val childWebView = WebView(findViewById<ConstraintLayout>(R.id.view).context)
            childWebView.setWebViewClient(object : WebViewClient() {
                override fun shouldOverrideUrlLoading(webView:WebView, url:String):Boolean{
                    System.out.println(url)
                    val webIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    webIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    startActivity(webIntent)
                    return true
                }
            });
            //为子WebView设置WebViewTransport
            val transport = resultMsg.obj as WebView.WebViewTransport
            // The new view must be placed in the transport and the message sent, or the page's
            // window request is not answered.
            transport.webView = childWebView
            resultMsg.sendToTarget()

            return true
        }

        // Checking for 100 before isFirst means the final progress call hides the spinner and
        // skips the show block. For example, progress 40 shows it, then 100 hides it and clears
        // isFirst, so a later progress of 30 shows nothing.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 100) {
                findViewById<AVLoadingIndicatorView>(R.id.progressBar).hide()
                findViewById<TextView>(R.id.loadtext).visibility = View.INVISIBLE
                isFirst = false
            }
            if(isFirst){
                runOnUiThread{
                    findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
                    findViewById<TextView>(R.id.loadtext).visibility = View.VISIBLE
                }
            }

        }
    }

    /**
     * Written only by the share listener and read by the share_wechat and share_monent buttons,
     * which refuse to send while either field is empty.
     */
    var shareWechatUrl = ""
    var shareWechatTitle = ""


    /**
     * Becomes true after the first onPageFinished, so onStart only tries to resume audio once a
     * page exists.
     */
    var isLoad = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sphere_web_view_activity)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        webView = findViewById<X5WebView>(R.id.webview)

        // Throws if the activity is started without extras or without a "url" string, so callers
        // must always supply it.
        shareUrl = intent.getExtras()!!.getString("url")!!

        val settings: WebSettings = webView!!.getSettings()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView!!.getSettings().setMixedContentMode(0);
            WebView.setWebContentsDebuggingEnabled(true);
        }

        settings.javaScriptEnabled = true
        settings.setAllowFileAccess(false)
        settings.builtInZoomControls = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.databaseEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        // Needed for onCreateWindow in the chrome client to be called.
        settings.setSupportMultipleWindows(true)
        settings.defaultTextEncodingName = "utf-8";
        settings.loadsImagesAutomatically = true
        // The bridge name "Android" must match the object the script injected in onPageFinished
        // calls, or tellPath never runs and the share and praise buttons stay hidden.
        webView!!.addJavascriptInterface(JsToJava(), "Android")
        webView!!.webChromeClient = webChromeClient
        var url = intent.getExtras()!!.getString("url")!!
        webView!!.loadUrl(url)
        // Handles the back key while the web view has focus, so in-page history is tried before
        // the key reaches onKeyDown.
        webView!!.setOnKeyListener(object :View.OnKeyListener{
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    when (keyCode){
                        KeyEvent.KEYCODE_BACK -> if (webView!!.canGoBack()) {
                            webView!!.goBack();
                            return true
                        }
                    }
                }
                return false


            }
        })

        findViewById<Button>(R.id.back_btn).setOnClickListener(back)
        findViewById<Button>(R.id.share_btn).setOnClickListener(share)
        // Share and praise stay hidden until tellPath receives "start_loading".
        findViewById<Button>(R.id.share_btn).visibility = View.INVISIBLE
        findViewById<Button>(R.id.praise_btn).visibility = View.INVISIBLE
        findViewById<Button>(R.id.share_btn).visibility = View.INVISIBLE
        // Tapping the dimmed backdrop closes the panel. Alpha is reset first so the hide animation
        // starts from a fully opaque view.
        findViewById<ConstraintLayout>(R.id.alert_view).setOnClickListener(object  : View.OnClickListener {
            override fun onClick(view: View?) {
                runOnUiThread {
                    findViewById<ConstraintLayout>(R.id.alert_view).alpha = 1.0f
                    alertViewHide()
                }
            }
        })

        findViewById<Button>(R.id.share_wechat).setOnClickListener(object  : View.OnClickListener {
            override fun onClick(view: View?) {

                // Sends to a single chat because type defaults to 0. The next button passes 1,
                // which selects the timeline in shareWebToWX.
                if (shareWechatTitle.length==0 || shareWechatUrl.length==0){
                    return
                }
                shareWebToWX(shareWechatUrl,shareWechatTitle,"我发现了一条精彩全景，快来看吧！")
                findViewById<ConstraintLayout>(R.id.alert_view).alpha = 1.0f
                alertViewHide()
            }
        })
        findViewById<Button>(R.id.share_monent).setOnClickListener(object  : View.OnClickListener {
            override fun onClick(view: View?) {

                if (shareWechatTitle.length==0 || shareWechatUrl.length==0){
                    return
                }
                shareWebToWX(shareWechatUrl,shareWechatTitle,"我发现了一条精彩全景，快来看吧！",1)
                findViewById<ConstraintLayout>(R.id.alert_view).alpha = 1.0f
                alertViewHide()
            }
        })

        // Set after the chrome client, so this client's onPageFinished injects the polling script
        // on every page load.
        webView?.setWebViewClient(object : WebViewClient(){

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isLoad = true
                // The script checks every 100 ms for a ".pano-loading" element. As soon as none
                // exists it calls tellPath once and stops the timer, so a page without that
                // element reports on the first tick.
                webView?.evaluateJavascript("""
                    var checkLoadingTimer = null;
                    checkLoadingTimer = setInterval(function(){
                        if ( !document.querySelector(".pano-loading") ){
                         Android.tellPath("start_loading");
                        clearInterval(checkLoadingTimer);
                    }
                    },100);
                                 """){
                    System.out.println(it)
                }
            }

        })

        // The button is tinted before the request is sent, so it looks praised even if the server
        // call fails or the user is not logged in.
        findViewById<Button>(R.id.praise_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                findViewById<Button>(R.id.praise_btn).setTextColor(Color.parseColor("#ff2d55"))
                findViewById<Button>(R.id.praise_btn).compoundDrawablesRelative.forEach {
                    it?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP);
                }
                praise()
            }
        })

        // Like praise, it tints first, then calls collect, which only toasts on success.
        findViewById<Button>(R.id.like_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                findViewById<Button>(R.id.like_btn).setTextColor(Color.parseColor("#ff2d55"))
                findViewById<Button>(R.id.like_btn).compoundDrawablesRelative.forEach {
                    it?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP);
                }


                collect()
            }
        })
        findViewById<Button>(R.id.praise_btn).visibility = View.INVISIBLE
    }

    /**
     * Its methods are exposed to page scripts under the name "Android" and can reach the
     * activity's views because the class is inner.
     */
    inner class JsToJava {

        /**
         * Views are changed only through runOnUiThread, because a call arriving from the page must
         * not touch views directly. Any text other than "start_loading" is only logged.
         */
        @JavascriptInterface
        fun tellPath(text: String) {

            System.out.println("tellPath->" + text)
            // 页面注入的 JS 在全景加载完成后调用
            if (text == "start_loading"){
                runOnUiThread(object : Runnable {
                    override fun run() {
                        findViewById<Button>(R.id.praise_btn).visibility = View.VISIBLE
                        findViewById<Button>(R.id.share_btn).visibility = View.VISIBLE
                    }
                })
            }
        }
    }
    /**
     * Pauses every audio element on the page when the activity leaves the foreground. onStart
     * resumes them.
     */
    override fun onPause() {
        super.onPause()

        webView?.evaluateJavascript("""
            var audios = document.querySelectorAll( "audio" );
            for (var i = audios.length - 1; i >= 0; i--) {
                    audios[i].pause();
                }
                 """){
            System.out.println(it)
        }
    }
    /**
     * Plays every audio element, not only those paused in onPause, and is skipped before the first
     * page has finished loading.
     */
    override fun onStart() {
        super.onStart()
        if (isLoad){
            webView?.evaluateJavascript("""
            var audios = document.querySelectorAll( "audio" );
            for (var i = audios.length - 1; i >= 0; i--) {
                    audios[i].play();
                }
                 """){
                System.out.println(it)
            }

        }
    }
    /**
     * The web view is detached from its parent layout before destroy() is called on it.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<ConstraintLayout>(R.id.view).removeView(webView)
        webView?.destroy()
    }

    /**
     * Back goes through web history first and falls back to the default behaviour, which finishes
     * the activity, when there is none.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView!!.canGoBack()) {
                webView!!.goBack()
                return true
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)

    }

    /**
     * The backdrop is made visible before its animation starts, so both the backdrop and the card
     * animate in together.
     */
    fun alertViewShow(){
        // 显示
        findViewById<ConstraintLayout>(R.id.alert_view).visibility = View.VISIBLE
        var showAnim = AnimationUtils.loadAnimation(this,R.anim.alert_view_show)
        findViewById<ConstraintLayout>(R.id.alert_view).startAnimation(showAnim)
        var contentShowAnim = AnimationUtils.loadAnimation(this,R.anim.alert_card_show)
        findViewById<ConstraintLayout>(R.id.alert_content).startAnimation(contentShowAnim)

    }

    /**
     * The card and the backdrop animate out at the same time. The backdrop becomes INVISIBLE only
     * when its own hide animation ends, so it keeps catching taps until then.
     */
    fun alertViewHide(){
        var contentHideAnim = AnimationUtils.loadAnimation(this,R.anim.alert_card_hide)
        findViewById<ConstraintLayout>(R.id.alert_content).startAnimation(contentHideAnim)
        var hideAnim = AnimationUtils.loadAnimation(this,R.anim.alert_view_hide)

        hideAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                findViewById<ConstraintLayout>(R.id.alert_view).visibility = View.INVISIBLE
                System.out.println(findViewById<ConstraintLayout>(R.id.alert_view).visibility)
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        findViewById<ConstraintLayout>(R.id.alert_view).startAnimation(hideAnim)

    }
    /**
     * Shares without a thumbnail when the URL contains "Articalpage". Otherwise it reads the
     * panorama id from the last path segment, asks the server for the panorama info, downloads its
     * icon, shrinks it and shares with that image. Any missing id, data, icon or bytes ends the
     * share silently.
     */
    private fun shareWebToWX(url:String,title:String,description:String,type:Int = 0) {

        if (url.contains("Articalpage"))
        {
            shareWithoutImage(url,title,description,type)
        } else {
            // A trailing slash leaves an empty last segment, e.g. ".../pano/" splits to ["...",
            // "pano", ""].
            if (url.split("/").last().isEmpty()){
                return
            }
            // A non-numeric segment such as "abc" also stops the share.
            val panoId = url.split("/").last().toIntOrNull() ?: return
            var parameters = listOf("pano_id" to panoId)

            // The id is sent as the form parameter pano_id, and the reply is parsed with
            // MainActivity.PanoInfo's deserializer.
            Fuel.post("${Constraint.serverUrl}/api/view/get_panoinfo",parameters).responseObject(MainActivity.PanoInfo.Deserializer()){
                req, res, result ->
                System.out.println(req.url)
                System.out.println(res)

                val (data, err) = result
                if (data==null || data!!.data==null){
                    return@responseObject
                }
                if (data!!.data!!.icon_src.length==0){
                    return@responseObject
                }
                // The icon is fetched from the URL the server returned, so the share is only sent
                // after both requests succeed.
                Fuel.get("${data!!.data!!.icon_src}").response{
                    req,res,result ->
                    val (bytes, error) = result
                    if (bytes != null) {
                        // The decoded image is scaled to 99 by 99 before it is attached as the
                        // thumbnail.
                        var image = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
                        image = createBitmapThumbnail(image)
                        shareWithImage(url,title,description,type,image)
                    }
                }

            }
        }


    }
    /**
     * Builds a WeChat web-page message with the given title and description and no thumbnail. type
     * 0 sends it to a chat, and any other value sends it to the timeline.
     */
    fun shareWithoutImage(url:String,title:String,description:String,type: Int = 0 ) {
        var appID =  Constraint.WX_ID // 填应用AppId

        val api = WXAPIFactory.createWXAPI(this, appID, true)
        api.registerApp(appID)
        // Stops with a toast when WeChat is not installed, so no request is sent.
        if (!api.isWXAppInstalled) {
            Toast.makeText(this, "没有检测到微信或者微信版本过低",Toast.LENGTH_LONG).show()
            return
        }

        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = description
        msg.setThumbImage(null)  // 设置缩略图  Bitmap格式


        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as the request's transaction tag.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        if (type == 0){
            req.scene = SendMessageToWX.Req.WXSceneSession   // 分享到会话列表
        }
        else{
            req.scene = SendMessageToWX.Req.WXSceneTimeline  // 分享到朋友圈
        }


        api.sendReq(req) // 发送 请求 到微信

    }
    /**
     * Same flow as shareWithoutImage, except the bitmap is attached as the message thumbnail.
     */
    fun shareWithImage(url:String,title:String,description:String,type: Int = 0,image: Bitmap) {
        var appID =  Constraint.WX_ID // 填应用AppId

        val api = WXAPIFactory.createWXAPI(this, appID, true)
        api.registerApp(appID)
        if (!api.isWXAppInstalled) {
            Toast.makeText(this, "没有检测到微信或者微信版本过低",Toast.LENGTH_LONG).show()
            return
        }

        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = description
        msg.setThumbImage(image)  // 设置缩略图  Bitmap格式


        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        if (type == 0){
            req.scene = SendMessageToWX.Req.WXSceneSession   // 分享到会话列表
        }
        else{
            req.scene = SendMessageToWX.Req.WXSceneTimeline  // 分享到朋友圈
        }


        api.sendReq(req) // 发送 请求 到微信

    }

    /**
     * Scales width and height independently, so the result is always 99 by 99 and the aspect ratio
     * is not kept.
     */
    fun createBitmapThumbnail(bitMap:Bitmap)  : Bitmap{
        val width = bitMap.width
        val height = bitMap.height
        // 设置想要的大小
        val newWidth = 99
        val newHeight = 99
        // 计算缩放比例
        val scaleWidth = newWidth.toFloat() /width
        val scaleHeight = newHeight.toFloat() / height
        // 取得想要缩放的matrix参数
        val matrix = Matrix()
        // Example: a 400 by 200 icon gives scales of 0.2475 and 0.495, and both sides become 99.
        // Passing true filters the image while it is scaled.
        matrix.postScale(scaleWidth, scaleHeight)
        // 得到新的图片
        return Bitmap.createBitmap(bitMap,0,0,width,height, matrix,true)
    }

    /**
     * Requires a non-empty token from getTOKEN(), otherwise it shows a login prompt. It also needs
     * a numeric panorama id taken from shareUrl.
     */
    private fun collect(){
        var TOKEN = getTOKEN()
        if ( TOKEN == null || TOKEN.isEmpty()){
            Toast.makeText(this, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }
        if (shareUrl.isEmpty()) {
            return
        }
        // For example, ".../pano/123" yields 123. A non-numeric last segment ends the call without
        // a message.
        var id:Int = shareUrl.split("/").last().toIntOrNull() ?: return
        // The id goes in the path, and iscollect and the token go in the query string. The token
        // is read again from getTOKEN().
        Fuel.post(Constraint.serverUrl + "/api/user/panocollects/${id}?iscollect=true&token=${getTOKEN()}").responseObject(
            TestSphereViewFragment.SimpleData.Deserializer()
        ) { _, _, result ->
            val (result, error) = result
            if (error == null){
                if (result != null){
                    // Only a parsed reply with code 100 and no error shows the confirmation. Every
                    // other outcome is silent.
                    if (result.code == 100){
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(this@SphereWebViewActivity, "已经收藏", Toast.LENGTH_LONG).show()
                            }
                        })
                    }

                }
            }
        }
    }

    /**
     * Works like collect, but posts to the panopraises endpoint with ispraise=true.
     */
    private fun praise(){
        var TOKEN = getTOKEN()
        if ( TOKEN == null || TOKEN.isEmpty()){
            Toast.makeText(this, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }
        if (shareUrl.isEmpty()) {
            return
        }
        // The same last-segment parsing as collect, so both actions need a URL that ends in a
        // numeric id.
        var id:Int = shareUrl.split("/").last().toIntOrNull() ?: return
        Fuel.post(Constraint.serverUrl + "/api/user/panopraises/${id}?ispraise=true&token=${getTOKEN()}").responseObject(
            TestSphereViewFragment.SimpleData.Deserializer()
        ) { _, _, result ->
            val (result, error) = result
            if (error == null){
                if (result != null){
                    println(result)
                    // The confirmation toast is posted to the UI thread, and only a reply with
                    // code 100 triggers it.
                    if (result.code == 100){
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(this@SphereWebViewActivity, "已经点赞", Toast.LENGTH_LONG).show()
                            }
                        })
                    }


                }


            }
        }
    }

}
