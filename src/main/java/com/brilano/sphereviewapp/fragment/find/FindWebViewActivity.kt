package com.brilano.sphereviewapp.fragment.find

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.MyApplication
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.tool.X5WebView
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule

class FindWebViewActivity: NavigationActivity(),WbShareCallback {
    //------------------------------webview------------------------------
    private var mWBAPI: IWBAPI? = null
    private var webView: X5WebView? = null
    var isLoad = false
    private lateinit var progress_bar: ProgressBar

    //------------------------------alert------------
    private lateinit var alert_view: ConstraintLayout
    private lateinit var alert_content:ConstraintLayout
    internal  var progressBarTimer: Timer? = null


    //------------------------------Functional------------------------------

    private fun initWebView(){
        webView = findViewById<View>(R.id.webview) as X5WebView
        /**web页面url*/

        val extras = intent.extras!!
        val urlstr = extras.getString("url")?:""
        val settings = webView!!.settings


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 允许混合内容
            webView!!.settings.mixedContentMode = 0
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // settings 的设计
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.builtInZoomControls = true
        // 不使用缓存
        settings.cacheMode = 2
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setGeolocationEnabled(true)

        settings.setSupportMultipleWindows(true);

        settings.setDefaultTextEncodingName("utf-8")

        settings.loadsImagesAutomatically = true

        CookieManager.getInstance().setAcceptThirdPartyCookies( webView!!, true)

        webView?.addJavascriptInterface(JsToJava(),"Android")

        webView?.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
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
        initUI()
        initWebView()
        setLoginInfo()
        initSdk()
    }

    override fun onResume() {
        super.onResume()
        setLoginInfo()
    }

    fun setLoginInfo(){
        CookieManager.getInstance().setCookie(".panorama-site.example", "UserAccount=${if ( getTOKEN().isNullOrEmpty() ) "access_token=" else "access_token=${getTOKEN()!!}"}");
    }

    //------------------------------UI------------------------------
    private var api: IWXAPI? = null
    private fun initUI(){
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS )
        } else if( hasLollipop() ){
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= 23) {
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
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
        }

        //4.把该控件所在的根布局加入该约束集以便统一管理。每一个约束集作用于它的根布局内的所有子布局
        constraintSet.clone(constraintLayout)

        //7.令title_bar处于屏幕顶
        constraintSet.connect(title_bar.id,  ConstraintSet.TOP, 0, ConstraintSet.TOP, getNativeBarHeight())

        //3.按照约束集中的约束内容，改变控件位置
        constraintSet.applyTo(constraintLayout)


        alert_view = findViewById<ConstraintLayout>(R.id.alert_view)
        alert_content = findViewById<ConstraintLayout>(R.id.alert_content)
        val share_wechat = findViewById<Button>(R.id.share_wechat)
        val share_wxcircle = findViewById<Button>(R.id.share_wxcircle)
        val share_weibo = findViewById<Button>(R.id.share_weibo)
        alert_view.setOnClickListener{
            this.runOnUiThread {
                alert_view.setAlpha(1.0f)
                alertViewHide()
            }

        }
        share_wechat.setOnClickListener {
            println("share_wechat.setOnClickListener->")
            if ( shareWechatTitle.isNotEmpty() && shareWechatUrl.isNotEmpty()  ){
                println("share_wechat.setOnClickListener->2")
                shareWebToWX(shareWechatUrl,shareWechatTitle,"我发现了一条精彩全景，快来看吧！")
                println("share_wechat.setOnClickListener->3")
                alert_view.setAlpha(1.0f)
                alertViewHide()
            }
        }

        share_wxcircle.setOnClickListener {
            if ( shareWechatTitle.isNotEmpty() && shareWechatUrl.isNotEmpty()  ) {
                /** 微信好友0 微信朋友圈1**/
                shareWebToWX(shareWechatUrl, shareWechatTitle, "我发现了一条精彩全景，快来看吧！",1)
                alert_view.setAlpha(1.0f)
                alertViewHide()
            }
        }

        share_weibo.setOnClickListener {
            if ( shareWechatTitle.isNotEmpty() && shareWechatUrl.isNotEmpty()  ) {
                 ShareToWeibo(shareWechatTitle, shareWechatUrl,shareWeiboCoverUrl)
                alert_view.setAlpha(1.0f)
                alertViewHide()
            }
        }
    }

    fun alertViewShow(){
        alert_view.visibility = View.VISIBLE
        alert_view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alert_view_show))
        alert_content.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alert_card_show))
    }

    private fun alertViewHide(){
        alert_content.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alert_card_hide))

        val anim = AnimationUtils.loadAnimation(this, R.anim.alert_view_hide)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                alert_view.visibility = View.INVISIBLE
                println( alert_view.visibility )
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }
        })
        alert_view.startAnimation(anim)
    }

    var shareWechatUrl:String =""
    var shareWechatTitle:String = ""
    var shareWeiboCoverUrl:String = ""


    private val APP_KY = "YOUR_WEIBO_APP_KEY" // 应用的APP_KEY
    private val REDIRECT_URL = "http://www.panorama-site.example/" // 应用的回调页
    private val SCOPE = "" // 应用申请的高级权限


    private fun ShareToWeibo(title: String,url:String,cover: String? = null) {
        val mediaObject =   WeiboMultiMessage()
        val webObject = WebpageObject()

        webObject.identify = UUID.randomUUID().toString();
        webObject.title = title; //分享标题
        webObject.description = Constraint.defaultShareDescribe; //分享描述
        webObject.actionUrl = url//链接
        webObject.defaultText = "分享 ${title}"


        val textObject = TextObject()
        textObject.text = "分享 ${title}" //分享文字，必填（当不希望分享文字时可使用空格）
        mediaObject.textObject = textObject

        if ( cover != null && cover.isNotEmpty() ){
            Fuel.get(cover)
                .responseProgress { readBytes, totalBytes ->
                    println( "Bytes downloaded $readBytes / $totalBytes (${ (readBytes.toFloat() / totalBytes) * 100} %)" )
                }
                .response { result ->
                    val ( bytes, error ) = result
                    if (error == null && bytes != null) {
                        webObject.thumbData = bytes
                        mediaObject.mediaObject = webObject
                        mWBAPI?.shareMessage(mediaObject, false)
                    } else {
                       this.runOnUiThread {
                           Toast.makeText(this,"分享中出错，封面下载失败。",Toast.LENGTH_SHORT).show()
                       }
                    }
                }
        }else{
            println("share without cover image")
            mediaObject.mediaObject = webObject
            mWBAPI?.shareMessage(mediaObject, false)
        }

    }

    fun createBitmapThumbnail(bitMap: Bitmap): Bitmap {
        var width = bitMap.width
        var height = bitMap.height
        // 设置想要的大小
        val newWidth = 99
        val newHeight = 99
        // 计算缩放比例
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // 取得想要缩放的matrix参数
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        // 得到新的图片
        val newBitmap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true)
        return newBitmap
    }

    fun shareWithImage(url: String, title:String, description:String, type:Int = 0, image: Bitmap){
        val iwxapi= WXAPIFactory.createWXAPI(this,Constraint.WX_ID ,true)
        iwxapi.registerApp(Constraint.WX_ID)

        //判断用户手机上是否安装了微信
        if (!iwxapi.isWXAppInstalled()){
            Toast.makeText(this,"没有检测到微信或者微信版本过低",Toast.LENGTH_LONG).show()
            return
        }

        val webPage = WXWebpageObject()
        webPage.webpageUrl = url

        val message = WXMediaMessage(webPage)
        message.title = title
        message.description = description
        message.setThumbImage(image)

        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = message
        req.scene = if( type == 0 ) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline

        iwxapi.sendReq(req)
    }

    fun shareWithoutImage(url: String, title:String, description:String, type:Int = 0){
        val iwxapi= WXAPIFactory.createWXAPI(this,Constraint.WX_ID ,true)
        iwxapi.registerApp(Constraint.WX_ID)

        //判断用户手机上是否安装了微信
        if (!iwxapi.isWXAppInstalled()){
            Toast.makeText(this,"没有检测到微信或者微信版本过低",Toast.LENGTH_LONG).show()
            return
        }

        val webPage = WXWebpageObject()
        webPage.webpageUrl = url

        val message = WXMediaMessage(webPage)
        message.title = title
        message.description = description
        message.setThumbImage(null)

        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = message
        req.scene = if( type == 0 ) SendMessageToWX.Req.WXSceneSession else SendMessageToWX.Req.WXSceneTimeline

        iwxapi.sendReq(req)
    }



    /**
     * 分享页面到微信
     *
     */
    private fun shareWebToWX(url: String, title:String, description:String, type:Int = 0){
        if ( url.contains("news") ){
            if ( shareWeiboCoverUrl.isNotEmpty() ) {
                Fuel.get(shareWeiboCoverUrl).response { _, _, result ->
                    val (bytes, error) = result
                    bytes?.let {
                        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        shareWithImage(url, title, description, type,createBitmapThumbnail(image))
                    }
                }
            }else{
                shareWithoutImage(url, title, description, type)
            }
            return
        }else if( url.contains("Articalpage")) {
            shareWithoutImage(url, title, description, type)
            return
        }

        val pano_id = url.split("/").last().takeIf { it.isNotEmpty() }?.toIntOrNull() ?: return
        val params = listOf<Pair<String, Int?>>("pano_id" to pano_id)


        Fuel.post( Constraint.serverUrl + "/api/view/get_panoinfo", params )
            .response{ req , res , result ->
                println( req )
                println( res )
            }.responseObject( MainActivity.PanoInfo.Deserializer() ){
                    req, res, result ->
                val ( info, err ) = result
                if( info == null || err != null || info.data == null || info.data!!.icon_src.isEmpty() ) return@responseObject
                Fuel.get(info.data!!.icon_src).response{request, response, result ->
                    val ( bytes, error ) = result
                    if (bytes != null) {
                        val image = BitmapFactory.decodeByteArray(bytes,0,bytes.size)
                        shareWithImage(url, title, description, type,createBitmapThumbnail(image))
                    }
                }
            }

    }


    //------------------------------Lifecycle------------------------------
    override fun onPause() {
        super.onPause()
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
        val intent = Intent(this, SphereWebViewActivity().javaClass)
        intent.putExtra("url", url)
        Tools.jumpToOtherAcitvity(false, this, intent)
    }


    internal fun startProgressBar(finished:Boolean = false){
        if( finished ){
            this.runOnUiThread {
                if (progressBarTimer != null) {
                    progressBarTimer!!.cancel()
                }
                progressBarTimer = null
                progress_bar.progress = 100
                Timer("progress_bar_hide", false).schedule(100) {
                    progress_bar.visibility = View.INVISIBLE
                }
            }
        }else{
            this.runOnUiThread {
                progress_bar.progress = 0
                progress_bar.visibility = View.VISIBLE
            }

            progressBarTimer = Timer()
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
        if (progressBarTimer != null) {
            progressBarTimer!!.cancel()
        }
        progressBarTimer = null


        webView?.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mWBAPI?.doResultIntent(data, this);
    }


    //------------------------------WbShareCallback------------------------------
    override fun onComplete() {
        Toast.makeText(this,"分享成功",Toast.LENGTH_SHORT).show()
    }

    override fun onError(error: UiError?) {
        Toast.makeText(this,"分享失败:${error?.errorMessage}",Toast.LENGTH_SHORT).show()
    }

    override fun onCancel() {

    }

    //------------------------------WeiboManager------------------------------

    private fun initSdk(){
        // 创建微博 SDK 接口实例
        val authInfo = AuthInfo(this, APP_KY, REDIRECT_URL, SCOPE)
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI?.registerApp(this, authInfo);
    }
    //------------------------------JSBridege------------------------------
    inner class JsToJava{
        @JavascriptInterface
        fun webviewShare( text:String ){
            val text = text.split("|")
            if ( text.size == 3 ){
                runOnUiThread {
                    alertViewShow()
                    shareWechatTitle = text[2]
                    shareWechatUrl = text[1]
                }
            }
        }

        @JavascriptInterface
        fun share(text:String){
            val shareMsg = getShareMsg(text)
            println(shareMsg)
            if( shareMsg.cmd == "share" ){
                runOnUiThread {
                    alertViewShow()
                    shareWechatTitle = shareMsg.title
                    shareWechatUrl = shareMsg.url
                    shareWeiboCoverUrl = shareMsg.cover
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
                val intent = Intent(this@FindWebViewActivity, FindWebViewActivity().javaClass)
                intent.putExtra("url", "https://editor.panorama-site.example/webapp/#${text}")
                Tools.startActivityForResult(false,this@FindWebViewActivity, intent)
            }

        }
    }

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
