package com.brilano.sphereviewapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.fragment.Constraint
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
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.UUID

/**
 * The share sheet (alert_view) shared by MainActivity and FindWebViewActivity: WeChat friends,
 * Moments and Weibo. The layout must hold alert_view, alert_content, share_wechat, share_wxcircle
 * and share_weibo; call initShareSheet() and initSdk() after setContentView.
 */
open class ShareSheetActivity: NavigationActivity(),WbShareCallback {
    var mWBAPI: IWBAPI? = null

    //------------------------------alert------------
    private lateinit var alert_view: ConstraintLayout
    private lateinit var alert_content:ConstraintLayout

    fun initShareSheet(){
        alert_view = findViewById<ConstraintLayout>(R.id.alert_view)
        alert_content = findViewById<ConstraintLayout>(R.id.alert_content)
        val share_wechat = findViewById<Button>(R.id.share_wechat)
        val share_wxcircle = findViewById<Button>(R.id.share_wxcircle)
        val share_weibo = findViewById<Button>(R.id.share_weibo)
        alert_view.setOnClickListener(AlertViewClickListener(this))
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

    fun alertViewHide(){
        shareWeiboCoverUrl = ""
        alert_content.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alert_card_hide))

        val anim = AnimationUtils.loadAnimation(this, R.anim.alert_view_hide)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                alert_view.visibility = View.INVISIBLE
                println( alert_view.visibility )
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        alert_view.startAnimation(anim)
    }

    private var shareWechatUrl:String =""
    private var shareWechatTitle:String = ""
    private var shareWeiboCoverUrl:String = ""

    fun setShareWechatUrl(url: String){
        shareWechatUrl = url
    }

    fun setShareWechatTitle(title: String){
        shareWechatTitle = title
    }

    fun setShareWeiboCoverUrl(cover: String){
        shareWeiboCoverUrl = cover
    }


    private val APP_KEY = "YOUR_WEIBO_APP_KEY" // 应用的APP_KEY
    private val REDIRECT_URL = "http://www.panorama-site.example/" // 应用的回调页
    private val SCOPE = "" // 应用申请的高级权限


    private fun ShareToWeibo(title: String,url:String,cover: String? = null) {
        val message = WeiboMultiMessage()
        val webObject = WebpageObject()

        webObject.identify = UUID.randomUUID().toString();
        webObject.title = title; //分享标题
        webObject.description = Constraint.defaultShareDescribe; //分享描述
        webObject.actionUrl = url//链接
        webObject.defaultText = "分享 ${title}"


        val textObject = TextObject()
        textObject.text = "分享 ${title}" //分享文字，必填（当不希望分享文字时可使用空格）
        message.textObject = textObject

        if ( cover != null && cover.isNotEmpty() ){
            Fuel.get(cover)
                .responseProgress(ShareProgressLogger)
                .response(ShareWeiboResultHandler(this, webObject, message))
        }else{
            println("share without cover image")
            message.mediaObject = webObject
            mWBAPI?.shareMessage(message, false)
        }

    }

    fun createBitmapThumbnail(bitMap: Bitmap?): Bitmap? {
        if (bitMap == null) return null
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
        return Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true)
    }

    fun shareWithImage(url: String, title:String, description:String, type:Int = 0, image: Bitmap?){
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
        shareWithImage(url, title, description, type, null)
    }



    /**
     * 分享页面到微信
     *
     */
    private fun shareWebToWX(url: String, title:String, description:String, type:Int = 0){
        if ( url.contains("news") ){
            if ( shareWeiboCoverUrl.isNotEmpty() ) {
                // The cover is the thumbnail: PanoIconResponse decodes it and shares the fields.
                Fuel.get(shareWeiboCoverUrl).response(PanoIconResponse(PanoInfoShareHandler(this, url, title, description, type)))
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


        // One request: a second handler chained on the same form POST would send it again.
        val handler = PanoInfoShareHandler(this, url, title, description, type)
        Fuel.post( Constraint.serverUrl + "/api/view/get_panoinfo", params )
            .responseObject( MainActivity.PanoInfo.Deserializer() ) { req, res, result ->
                WebToWxRequestLogger(req, res, Result.Success(res.data))
                handler(req, res, result)
            }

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

    fun initSdk(){
        // 创建微博 SDK 接口实例
        val authInfo = AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE)
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI?.registerApp(this, authInfo);
    }
}
