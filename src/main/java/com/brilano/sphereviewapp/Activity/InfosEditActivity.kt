/*
 * Lets a signed-in user change their nickname, avatar and profile banner. A tap on the avatar or
 * banner view first sets photoCmd and then opens a picker for one image. onActivityResult reads
 * photoCmd to choose how to resize the result: 300x300 at JPEG quality 9 into tmp.jpg, or 800x400
 * at quality 80 into baner.jpg. Each resized file is shown in its view and then uploaded with
 * Fuel. The returned URL is sent in a follow-up PUT for the avatar, or in a banner lookup that
 * updates the last banner or adds a new one.
 */
package com.brilano.sphereviewapp.Activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.TestSphereViewFragment
import com.shehuan.niv.NiceImageView
import com.werb.pickphotoview.PickPhotoView
import com.werb.pickphotoview.util.PickConfig

import java.io.File
import java.io.FileOutputStream

@Suppress("DEPRECATION", "UNREACHABLE_CODE")
class InfosEditActivity : NavigationActivity() {

    /**
     * Uses the external app cache folder when external storage is mounted or not removable, and
     * the internal cache folder otherwise. In the first branch a null externalCacheDir throws
     * NullPointerException. The returned folder holds tmp.jpg and baner.jpg, which each upload
     * overwrites.
     */
    fun getDiskCachePath(context : Context):String{
        val cachePath:String
        if(Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()){
            cachePath = context.externalCacheDir?.path ?: throw NullPointerException()
        }else{
            cachePath =  context.cacheDir.path
        }
        return cachePath
    }
    /**
     * Shape of the banner list reply from the server. Only the id of each item is read, in
     * getUserBanners, to choose between updating and adding a banner.
     */
    data class Banner(var code : Int = 0, var data : ArrayList<BannerItem> = ArrayList())  {
        /**
         * Parses the whole response body with a new Gson instance, with no extra checks.
         */
        class Deserializer : ResponseDeserializable<Banner>{
            override fun deserialize(content: String): Banner? {
                return Gson().fromJson(content, Banner::class.java)
            }
        }
    }
    /**
     * The id is nullable. When the last banner's id is null, getUserBanners sends neither an
     * update nor an add.
     */
    data class BannerItem(var id: Int? = null){
        class Deserializer: ResponseDeserializable<BannerItem>{
            override fun deserialize(content: String): BannerItem? {

                return Gson().fromJson(content, BannerItem::class.java)
            }
        }
    }
    /**
     * Avatar tap handler. It refuses to open the picker without a non-empty token. It sets
     * photoCmd before starting the picker so that onActivityResult later sends the result to
     * chanageHeadImage. The picker allows one photo, which is why only the first path is ever
     * used.
     */
    private val imagehandle  = View.OnClickListener {
        val token = getTOKEN()
        if ( token.isNullOrEmpty()){
            Toast.makeText(this, "你需要先登录，请退回上一层。", Toast.LENGTH_LONG).show()
            return@OnClickListener
        }
        photoCmd = "userHead"
        PickPhotoView.Builder(this)
            .setPickPhotoSize(1) // 支持选择数量
            .setClickSelectable(true) // 点击item即选中
            .setShowCamera(true) // 支持拍照功能
            .setSpanCount(3) // 网格每行显示数量
            .setLightStatusBar(true) // 亮色状态栏
            .setStatusBarColor(R.color.white) // 状态栏颜色
            .setToolbarColor(R.color.white) // toolbar颜色
            .setToolbarTextColor(R.color.black) // toolbar文字颜色
            .setSelectIconColor(R.color.pink) // 勾选图片颜色
            .setShowGif(false) // 不显示gif图片
            .start()
    }
    /**
     * Banner tap handler, the same as imagehandle except that photoCmd becomes "banner". The
     * picked image therefore goes through resize800x400 and chanageBanner.
     */
    private val bannerHandle  = View.OnClickListener {
        val token = getTOKEN()
        if ( token.isNullOrEmpty()){
            Toast.makeText(this, "你需要先登录，请退回上一层。", Toast.LENGTH_LONG).show()
            return@OnClickListener
        }
        photoCmd = "banner"
        PickPhotoView.Builder(this)
            .setPickPhotoSize(1) // 支持选择数量
            .setClickSelectable(true) // 点击item即选中
            .setShowCamera(true) // 支持拍照功能
            .setSpanCount(3) // 网格每行显示数量
            .setLightStatusBar(true) // 亮色状态栏
            .setStatusBarColor(R.color.white) // 状态栏颜色
            .setToolbarColor(R.color.white) // toolbar颜色
            .setToolbarTextColor(R.color.black) // toolbar文字颜色
            .setSelectIconColor(R.color.pink) // 勾选图片颜色
            .setShowGif(false) // 不显示gif图片
            .start()
    }

    /**
     * Nickname confirm handler. An empty field only shows a toast. Otherwise the name is
     * URL-encoded into the request path, so "a b" is sent as "a%20b", and the token is added as a
     * query parameter.
     */
    private val confirmHandle = View.OnClickListener { it ->
        val nickname = findViewById<EditText>(R.id.username_edit_text)
        val name = nickname.text.toString()
        if (name.isNullOrEmpty()){
            Toast.makeText(this, "请先输入昵称", Toast.LENGTH_LONG).show()
            return@OnClickListener
        }
        Fuel.put(Constraint.serverUrl + "/api/appmys/nickname/" + Uri.encode(name) +"?token="+getTOKEN()).responseObject(TestSphereViewFragment.SimpleData.Deserializer()){request, response, result ->
            val (data, error) = result
            // Only a parsed reply with code 100 counts as success. Then a toast is posted to the
            // UI thread and the name is passed to setNikename. A null reply or any other code is
            // only printed.
            if ( data!= null && data.code == 100){
                println("finish")
                this@InfosEditActivity.runOnUiThread {
                    Toast.makeText(this, "昵称已经更新", Toast.LENGTH_LONG).show()
                }
                setNikename(name!!)
            }else{
                println("error"+data)
            }
        }

    }
    /**
     * The layout must be set before initUI, because initUI looks up the title bar by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.infos_edit_activity)
        initUI()
    }
    /**
     * Status bar setup. On KitKat only, the bar is made translucent. From Lollipop on, the window
     * draws a transparent bar itself and the layout extends under it. From M on, the visibility
     * flags are replaced with fullscreen layout plus a light status bar, so the icons turn dark on
     * the light background.
     */
    private fun initUI(){
        // 获取decorView
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            val win = window
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = win.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            win.statusBarColor = Color.TRANSPARENT
        }
        // 修改状态栏的颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // The 8-digit background color is parsed as alpha first, so its 00 alpha makes the bar
        // fully transparent. The left button closes the activity.
        this.findViewById<TitleBar>(R.id.title_bar).apply {
            setBackgroundColor(Color.parseColor("#0064b4ff"))
            setLeftTextColor(Color.WHITE)
            setTitleColor(Color.BLACK)
            setActionTextColor(Color.parseColor("#007aff"))
            setLeftImageResource(R.drawable.ic_back_icon)
            setLeftText("返回")
            setTitle("编辑个人信息")
            setDividerColor(Color.GRAY)
            setLeftClickListener(View.OnClickListener {
                finish()
            })
        }

    }
    /**
     * Click handlers are attached each time the activity becomes visible. Setting the same
     * listener again simply replaces the old one.
     */
    override fun onStart() {
        super.onStart()
        findViewById<NiceImageView>(R.id.user_head_imageview).apply {
            setOnClickListener(imagehandle)
        }
        val nickname = findViewById<EditText>(R.id.username_edit_text)
        findViewById<android.widget.Button>(R.id.confirm_btn).apply {
            setOnClickListener(confirmHandle)
        }
        findViewById<ImageView>(R.id.bg_image).apply {
            setOnClickListener(bannerHandle)
        }
    }
    /**
     * Empty until the user taps the avatar or the banner. onActivityResult ignores picks when it
     * matches neither "userHead" nor "banner".
     */
    private var photoCmd : String = ""
    /**
     * Glide decodes the picked file path into a Bitmap with preload, so no view is its target. All
     * work happens in the listener. Each axis is scaled on its own to 300x300, so the aspect ratio
     * is not kept. For example, 1200x800 gives scales 0.25 and 0.375.
     */
    private fun chanageHeadImage(fileUrl : String){
        Glide.with(this)
            .asBitmap()
            .load(fileUrl)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // On a decode failure nothing is shown or uploaded. Returning false leaves
                    // Glide's default failure handling in place.
                    return false
                }

                override fun onResourceReady(
                    img: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    img ?: return false
                    val width: Int = img.width
                    val height: Int = img.height

                    val newWidth: Int = 300
                    val newHeight = 300

                    val m = Matrix()
                    // The matrix applies both scales while the new bitmap is created from the full
                    // source. The true flag turns on filtering while scaling.
                    m.postScale(1f * newWidth / width, 1f * newHeight / height) // 产生缩放后的Bitmap
                    val image = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), m, true)
                    val filepath = getDiskCachePath(this@InfosEditActivity).apply { println(this) }
                    // Every avatar pick overwrites the same tmp.jpg in the cache folder.
                    val fos = FileOutputStream(File("$filepath/tmp.jpg"))
                    try {
                        // Quality 9 of 100 keeps the avatar file very small. Only Error is caught
                        // here, so an IOException from the stream would not be caught.
                        image.compress(Bitmap.CompressFormat.JPEG, 9, fos)
                    }catch (e : Error){
                    }
                    // The file is read back to log its size. It is then decoded again, so the view
                    // shows the compressed JPEG as it will be uploaded, not the in-memory bitmap.
                    val nimg = File("$filepath/tmp.jpg").readBytes().size.apply { println(this) }
                    val showImg = BitmapFactory.decodeByteArray(
                        File("$filepath/tmp.jpg").readBytes(), 0,
                        File("$filepath/tmp.jpg").readBytes().size
                    ).apply {
                        findViewById<NiceImageView>(R.id.user_head_imageview).setImageBitmap(this)
                    }.width.apply { println(this) }

                    // The upload starts only after the preview is set, and it uses the same file
                    // path.
                    this@InfosEditActivity.uploadPhoto(filepath+"/tmp.jpg")

                    // Returning false lets Glide go on delivering the resource as usual.
                    return false
                }
            }).preload()
    }
    /**
     * Sends a multipart upload with an action field of "image.user.avatar" plus the JPEG file.
     * Progress is logged as a whole percent, so 512 of 2048 bytes logs 25.
     */
    private fun uploadPhoto(filepath: String){

        Fuel.upload(path= Constraint.serverUrl + "/api/common/file/user/image/upload?token="+getTOKEN())
            .add(InlineDataPart("image.user.avatar", "action"))
            .add { FileDataPart(File(filepath), contentType = "image/jpeg") }
            .requestProgress { readBytes, totalBytes ->
                val progress = (readBytes.toFloat()/totalBytes.toFloat() * 100).toInt()
                println("go->${progress}")
            }

            .responseObject(UploadActivity.Upload.Deserializer()){ request, response, result ->
                val (data, error) = result

                // Success needs both no error and parsed data. first() throws
                // NoSuchElementException if the reply's data list is empty. The fullurl of the
                // first item becomes the new avatar.
                if (error == null && data != null){
                    val imageurl = data!!.data.first().fullurl
                    // The token and avatar URL go in the parameters list, not in the path. Only
                    // code 100 in the reply shows the "avatar updated" toast.
                    val params = listOf("token" to getTOKEN(),"avatar" to imageurl)
                    Fuel.put(Constraint.serverUrl + "/api/appmys/avatar/", params).responseObject(TestSphereViewFragment.SimpleData.Deserializer()){request, response, result ->
                        val (data, error) = result
                        if ( data!= null && data.code == 100){
                            println("finish")
                            this@InfosEditActivity.runOnUiThread {
                                Toast.makeText(this, "头像已经更新", Toast.LENGTH_LONG).show()
                            }
                        }else{
                            println("error"+data)
                        }
                    }
                }else{
                    println("上传照片出错， 请重试。")
                    this@InfosEditActivity.runOnUiThread {
                        Toast.makeText(this, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
                    }
                }
            }

    }


    /**
     * Same flow as chanageHeadImage, but it scales to 800x400, uses JPEG quality 80, writes
     * baner.jpg, previews in bg_image and then calls chanageBanner. For example, a 1600x1600 image
     * gets scales 0.5 and 0.25, so it is squashed vertically.
     */
    private fun resize800x400(fileUrl : String){
        Glide.with(this)
            .asBitmap()
            .load(fileUrl)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // A failed decode ends the banner flow with nothing shown or uploaded.
                    return false
                }

                override fun onResourceReady(
                    img: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    img ?: return false
                    val width: Int = img.width
                    val height: Int = img.height

                    val newWidth: Int = 800
                    val newHeight = 400

                    val m = Matrix()
                    m.postScale(1f * newWidth / width, 1f * newHeight / height) // 产生缩放后的Bitmap
                    val image = Bitmap.createBitmap(img, 0, 0, img.width, img.height, m, true)
                    val filepath = getDiskCachePath(this@InfosEditActivity).apply { println(this)}
                    // Every banner pick overwrites the same baner.jpg.
                    val fos = FileOutputStream(File("$filepath/baner.jpg"))
                    try {
                        image.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                    }catch (e : Error){
                    }
                    // The file is read back so the preview matches the bytes that chanageBanner
                    // will upload.
                    val nimg = File("$filepath/baner.jpg").readBytes().size.apply { println(this) }
                    val showImg = BitmapFactory.decodeByteArray(
                        File("$filepath/baner.jpg").readBytes(), 0,
                        File("$filepath/baner.jpg").readBytes().size
                    ).apply {
                        findViewById<ImageView>(R.id.bg_image).setImageBitmap(this)
                    }.width.apply { println(this) }
                    this@InfosEditActivity.chanageBanner(filepath+"/baner.jpg")

                    return false
                }
            }).preload()
    }
    /**
     * Uploads the banner JPEG with the action field "vgo.user.banner". Unlike the avatar path, it
     * takes the url field, not fullurl, of the first returned item. That URL then goes through
     * getUserBanners, which either updates the last banner or adds one.
     */
    private fun chanageBanner(filepath: String){
        // 上传照片
        Fuel.upload(path= Constraint.serverUrl + "/api/common/file/user/image/upload?token="+getTOKEN())
            .add(InlineDataPart("vgo.user.banner", "action"))
            .add { FileDataPart(File(filepath), contentType = "image/jpeg") }
            .requestProgress { readBytes, totalBytes ->
                val progress = (readBytes.toFloat()/totalBytes.toFloat() * 100).toInt()
                println("go->${progress}")
            }

            .responseObject(UploadActivity.Upload.Deserializer()){ request, response, result ->
                val (data, error) =result
                if (error == null && data != null){
                    val imageurl = data.data.first().url
                    // An empty URL ends the flow silently, with no toast and no banner request.
                    if (imageurl.isEmpty()){
                        return@responseObject

                    }
                    // 创建banner
                    fun addUserBanner(url : String){
                        System.out.println("->"+url)
                        val params = listOf("title" to "banner图片","imgurl" to url)
                        Fuel.post(path = Constraint.serverUrl + "/api/user/banners?token="+getTOKEN(), parameters = params)
                            .responseObject(TestSphereViewFragment.SimpleData.Deserializer()){request, response, result ->
                                val (data, error) = result
                                if ( data!= null && data.code == 100){
                                    println("finish")
                                    this@InfosEditActivity.runOnUiThread {
                                        Toast.makeText(this, "背景图已经更新", Toast.LENGTH_LONG).show()
                                    }

                                }else{
                                    println("error"+data)
                                }
                            }

                    }

                    // Replaces the banner whose id is in the path with the new image URL, keeping
                    // the same fixed title.
                    fun putUserBanner(url : String, id : Int){
                        // 修改banner
                        val params = listOf("title" to "banner图片","imgurl" to url)
                        Fuel.put(Constraint.serverUrl + "/api/user/banners/${id}?token="+getTOKEN(), params).responseObject(TestSphereViewFragment.SimpleData.Deserializer()){request, response, result ->
                            val (data, error) = result
                            if ( data!= null && data.code == 100){
                                println("finish")
                                this@InfosEditActivity.runOnUiThread {
                                    Toast.makeText(this, "背景图已经更新", Toast.LENGTH_LONG).show()
                                }
                            }else{
                                println("error"+data)
                            }
                        }
                    }
                    // Fetches the user's banners with the token as a query parameter. A null
                    // result, from an error or a failed parse, stops the flow. An empty list leads
                    // to addUserBanner. Otherwise the last item is updated through putUserBanner,
                    // but only if its id is not null.
                    fun getUserBanners(url : String){
                        // 获取banners
                        val params = listOf("token" to getTOKEN())
                        Fuel.get(Constraint.serverUrl + "/api/user/banners",parameters = params).responseObject(Banner.Deserializer()) { request, response, result->

                            val (data, error) = result
                            // 按最后一个banner的id 更新对应的背景图, 没有就添加
                            if (data == null){
                                return@responseObject
                            }

                            if ( data.data.isNullOrEmpty()){
                                println("add")
                                addUserBanner(url)
                            }else{
                                if (data.data.last().id != null){
                                    println("put")
                                    putUserBanner(url, data.data.last().id!!)
                                }
                            }

                        }
                    }

                    // Starts the banner request chain from inside the upload callback. Each step
                    // runs only after the previous reply has arrived.
                    getUserBanners(imageurl)
                }else{
                    println("上传照片出错， 请重试。")
                    this@InfosEditActivity.runOnUiThread {
                        Toast.makeText(this, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()

                    }
                }
            }


    }
    /**
     * A cancelled result or a missing Intent is only logged. Only PICK_PHOTO_DATA results are
     * handled, and only the first selected path is used, since both pickers allow one photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 解析Intent数据
        if (resultCode == Activity.RESULT_CANCELED){
            println(resultCode)
            return
        }
        if (data==null ){
            println("data == null ")
            return
        }
        if (requestCode== PickConfig.PICK_PHOTO_DATA){

            // The target type is non-null, so a missing extra makes this cast throw instead of
            // reaching the empty check below.
            val list = data.getSerializableExtra(PickConfig.INTENT_IMG_LIST_SELECT) as ArrayList<String>

            if (list.isNullOrEmpty()){
                return
            }
            // 调整图片
            when(photoCmd){
                "userHead"-> {
                    this.chanageHeadImage(list!!.first())
                }
                "banner"-> {
                    this.resize800x400(list!!.first())
                }
            }

        }
    }
}
