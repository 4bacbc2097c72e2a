/*
 * Lets the user replace their avatar. The current avatar is loaded into the image view from
 * AVATAR, album_btn opens NewPhotoSelectActivity, and the chosen picture comes back through
 * onActivityResult. There it is scaled to 99x99, saved as a JPEG under CACHE_PATH, and handed to
 * imagePath. Setting imagePath decodes that file into image, and setting image shows it and
 * reveals ok_btn. Tapping ok_btn uploads the file, then sends a PUT with the returned URL; results
 * are reported as toasts posted through runOnUiThread.
 */
package com.brilano.sphereviewapp.Activity._new

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import java.io.File
import java.io.FileOutputStream

class ChangeAvatorActivity :NavigationActivity(){
    /**
     * The setter ignores null, so once a bitmap is shown it stays, and ok_btn is never hidden
     * again by this property.
     */
    private var image:Bitmap?=null
        set(value){
            if (value != null){
                findViewById<ImageView>(R.id.avator_imageview).setImageBitmap(value)
                val btn : Button = findViewById<Button>(R.id.ok_btn)
                btn.visibility = View.VISIBLE
                field = value
            }
        }
    /**
     * The path is stored even when BitmapFactory returns null for it; in that case the image
     * setter drops the null, so neither the view nor ok_btn changes.
     */
    private var imagePath:String?=null
        set(value){
            if (value != null){
                image = BitmapFactory.decodeFile(value)
                field = value
            }
        }

    private fun initUI(){
        // Before Lollipop the system draws a translucent status bar. From Lollipop on, the window
        // draws the bar itself in transparent, with content laid out beneath it.
        if (hasKitKat() && !hasLollipop()) {
            //透明状态栏
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()){
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView //获取DecorView

            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) // 该标志位表示由应用来绘制 SystemBar 的所有的像素
            window.statusBarColor = Color.TRANSPARENT //最后设置状态栏颜色为透明
            setImmersive(true)
        }
        // This assignment replaces the flags set above, so on every API level the final value is
        // light status bar plus layout fullscreen, and LAYOUT_STABLE is dropped.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 设置状态栏字体颜色为黑体
        val titleBar = findViewById<TitleBar>(R.id.root_titlebar)
        val titlebarHeight = nativeBarHeight
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回")
        titleBar.setTitle(getTitle())
        titleBar.setDividerColor(Color.GRAY)

        titleBar.setLeftClickListener { finish() }
        // performAction is empty, so tapping this action does nothing; the upload starts only from
        // ok_btn.
        val actionView = titleBar.addAction(object : TitleBar.TextAction("完成") {
            override fun performAction(v: View) {
            }
        }) as TextView




        var  constraintSet = ConstraintSet()
        // ConstraintSet.clone needs every child of the ConstraintLayout to have an id, so views
        // without one get a generated id first.
        var views = getChildren(findViewById<ConstraintLayout>(R.id.view))
        views.forEach {
            if(it.id == View.NO_ID){
                it.id = View.generateViewId()
            }
        }


        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))
        // The title bar sits nativeBarHeight below the parent's top, clear of the status bar
        // drawn over the content.
        constraintSet.connect(titleBar.id, ConstraintSet.TOP,ConstraintSet.PARENT_ID, ConstraintSet.TOP, titlebarHeight)
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.view))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_avator_activity)
        initUI()
        Glide.with(this)
            .load(AVATAR)
            .into(findViewById<ImageView>(R.id.avator_imageview))

        val btn : Button = findViewById<Button>(R.id.ok_btn)

        btn.setOnClickListener {
            // ok_btn is made visible only by the image setter, which in this class runs only from
            // the imagePath setter. So once a picture has been accepted, imagePath is non-null
            // here.
            uploadPhoto(imagePath!!)


        }

        val albumBtn : Button = findViewById<Button>(R.id.album_btn)
        albumBtn.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, NewPhotoSelectActivity::class.java)
            // The picker's answer is matched in onActivityResult by this same value, returned as
            // the result code.
            intent.putExtra("Result", NewPhotoSelectActivity.Result.selectCover)
            Tools.startActivityForResult(false, this@ChangeAvatorActivity,intent)
        }

    }

    private fun uploadPhoto(filepath:String){
        val method = "file/user/image/upload"
        // The token travels in the query string of the upload URL.
        val urlpath = "${Constraint.serverUrl}/api/common/${method}?token=${TOKEN}"


        //initiate a file upload request
        val dataPart = InlineDataPart("image.user.avatar", "action")
        Fuel.upload(urlpath)
            .add(dataPart)
            .add { FileDataPart(File(filepath), contentType = "image/jpeg") }
            .requestProgress { readBytes, totalBytes ->
            }
            .responseObject(UploadActivity.Upload.Deserializer()) { request, response, result ->
                println(request)
                println(response)
                val (upload, err) = result
                if (err == null && upload != null){
                    // The new avatar URL is the fullurl of the first entry the server returns for
                    // the upload.
                    val url = upload.data.first().fullurl
                    val parameters = listOf("token" to TOKEN,"avatar" to url)
                    // This second request runs only after the upload succeeds. Only a response
                    // code of 100 counts as success; any other outcome is only printed, with no
                    // toast.
                    Fuel.put("${Constraint.serverUrl}/api/appmys/avatar/",parameters = parameters).responseObject(CreateArticActivity.SimpleData.Deserializer()) { request, response, result ->
                        val (data, err ) = result
                        if ( data != null && data.code == 100){
                            println("finish")
                            runOnUiThread {
                                Toast.makeText(this@ChangeAvatorActivity,"头像已经更新",Toast.LENGTH_LONG).show()
                            }
                        }
                        else {
                            println("error" + data)
                        }
                    }
                }
                else {
                    println("上传照片出错， 请重试。")
                    runOnUiThread {
                        Toast.makeText(this@ChangeAvatorActivity, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
                    }

                }
            }


    }


    /**
     * Scales both axes separately to exactly 99x99, ignoring aspect ratio; for example, a 198x396
     * bitmap gets scales of 0.5 and 0.25. The file name is fixed, so each call overwrites the
     * previous cache file. The method returns null only if compress throws an Error.
     */
    fun resize( img:Bitmap):String?{
        val width = img.getWidth()
        val height = img.getHeight()
        val newWidth = 99f
        val newHeight = 99f

        // 计算缩放比例
        val scaleWidth = newWidth / width
        val scaleHeight = newHeight / height
        // 取得想要缩放的matrix参数
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        // 得到新的图片
        val newbmp = Bitmap.createBitmap(img,0,0,img.getWidth(),img.getHeight(), matrix, true)

        val filename = "avator_cache.jpg"
        val filepath = CACHE_PATH + "/"+filename
        val destFile: File =
            File(filepath)
        val fos = FileOutputStream(destFile)
        try {
            newbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos)
        } catch (e: Error){
            return null
        }
        return filepath
    }



    /**
     * Dispatches on resultCode, not requestCode. For selectCover, data is assumed non-null.
     */
    override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            NewPhotoSelectActivity.Result.selectCover -> {
                val images = data!!.getStringArrayListExtra("images")
                if (images != null && images.size > 0) {
                    println("onActivityResult"+images.first())
                    runOnUiThread {
                        if (images.first() != null){
                            // A file that does not decode as an image gives no bitmap and no path.
                            val bitmap = BitmapFactory.decodeFile(images.first())
                            // If the chosen file does not decode, or resize returns null,
                            // imagePath keeps its old value. Otherwise the setter decodes the
                            // resized file again to show it.
                            val path = bitmap?.let { resize(it) }
                            if (path != null){
                                imagePath  = path
                            }
                        }
                    }
                }

            }
        }
    }
}
