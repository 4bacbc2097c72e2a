/*
 * Lets the user edit an existing video article. It loads the article whose id arrives in the
 * intent and builds a title field, a tag request and a cover picker inside linear_layout. The user
 * can pick one video whose preview replaces any earlier one. A picked cover file is uploaded at
 * once. The video is uploaded only when the save action calls checkArticleData, which checks the
 * shared fields, uploads the video if it changed, then posts the article as JSON. Network
 * responses go to handler objects that receive this activity, so the public fields and view
 * getters are the state they can reach. initUI must run before any request starts.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.Activity._new.NewPhotoSelectActivity
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.Activity.manager.gallery.PhoneVideoSelectActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint

import java.io.File
import java.util.Timer
import kotlin.concurrent.schedule

class VideoEditActivity:NavigationActivity() {
    /**
     * Serves both as the shape of the loaded article and as the JSON body sent by postArticle. Its
     * property names are the JSON keys. Some properties have no default, so Gson cannot call a
     * no-argument constructor when parsing. That means the Kotlin defaults only apply when code
     * constructs an Article directly.
     */
    data class Article(val id:Int,val content:String,val sort:Int=0,val summary:String="",val title:String="",val type:Int=0,val type_id:Int,val image_list:ArrayList<Cover>){
        class Deserializer: ResponseDeserializable<Article>{
            override fun deserialize(content: String): Article {
                return Gson().fromJson(content,Article::class.java)
            }
        }
    }
    /**
     * One image entry. checkArticleData always sends a list holding exactly one Cover, built from
     * coverUrl and coverFullUrl.
     */
    data class Cover(val cover_url:String,val full_cover_url:String){
        class Deserializer: ResponseDeserializable<Cover>{
            override fun deserialize(content: String): Cover {
                return Gson().fromJson(content,Cover::class.java)
            }
        }
    }
    /**
     * Response envelope for the article request. data is nullable, so a reply without an article
     * still parses.
     */
    data class ArticleRes(val code:Int,val data:Article?,val msg:String){
        class Deserializer:ResponseDeserializable<ArticleRes>{
            override fun deserialize(content: String): ArticleRes {
                return Gson().fromJson(content,ArticleRes::class.java)
            }
        }
    }
    /**
     * checkArticleData refuses to save while this is null, and it takes the id of the posted
     * article from here.
     */
    var article_obj:Article? = null
    private lateinit var linear_layout:LinearLayout
    fun getLinear_layout() = linear_layout
    private lateinit var add_video:Button
    /**
     * 0 means no type has been chosen yet, and checkArticleData rejects 0.
     */
    var type_id = 0
    var title = ""
    var typeSpinner: Spinner? = null
    var coverFullUrl = ""
    /**
     * Renames the generated getter so it does not clash on the JVM with the explicit
     * getCover_imageView function below.
     */
    @get:JvmName("coverImageView")
    lateinit var cover_imageView: ImageView
    fun getCover_imageView() = cover_imageView
    /**
     * An empty value blocks saving. This and coverFullUrl become the single Cover entry of the
     * posted article.
     */
    var coverUrl = ""
    private lateinit var titleEditText: EditText
    fun getTitleEditText() = titleEditText
    internal var tags = ArrayList<Tag>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_video_activity)
        initUI()
        // -1 is the fallback when no id extra is present. In that case nothing is loaded,
        // article_obj stays null, and saving shows the data error toast.
        var GivenId = intent.getIntExtra("id",-1)
        if(GivenId!=-1) {
            loadArticleData(GivenId)
        }
    }
    private fun loadArticleData(id: Int){
        Fuel.get(Constraint.serverUrl+"/plugins/api/user/front/news/$id")
            .responseObject(ArticleRes.Deserializer(), ArticleResponseHandler(this))
    }
    private fun initUI(){
        // Window set-up depends on the API level. KitKat alone gets a translucent status bar.
        // Lollipop and later draw their own transparent bar behind a full-screen layout.
        if(hasKitKat() && !hasLollipop()){
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }else if(hasLollipop()){
            val win = window
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            win.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            win.statusBarColor = Color.TRANSPARENT
            setImmersive(true)


        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This assignment replaces the flags set above rather than adding to them. On M and
            // later only light status bar icons and full-screen layout remain.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }


        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        // The leading 00 is the alpha byte, so the title bar background is fully transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回")
        titleBar.setTitle("修改视频")
        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        titleBar.addAction(ArticleSaveAction("发送", this))
        val constraintSet = ConstraintSet()
        // ConstraintSet.clone throws if any child of the layout lacks an id, so every child gets a
        // generated id first.
        for(view in findViewById<ConstraintLayout>(R.id.view).getChildren()){
            if(view.id==View.NO_ID){
                view.id = View.generateViewId()
            }
        }
        // keep the title bar below the status bar
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))
        // Because the layout is full screen, the top margin equals the native bar height, which
        // pushes the title bar out from under it.
        constraintSet.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.view))

        linear_layout = findViewById(R.id.linear_layout)
        add_video = findViewById(R.id.add_video)
        // The alpha-0 divider is an invisible 8dp spacer. With SHOW_DIVIDER_MIDDLE it puts an 8dp
        // gap between consecutive rows.
        linear_layout.dividerPadding = 5
        linear_layout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val shapeDrawable = ShapeDrawable()
        shapeDrawable.intrinsicWidth = getDp2px(8)
        shapeDrawable.intrinsicHeight = getDp2px(8)
        shapeDrawable.alpha = 0
        linear_layout.dividerDrawable = shapeDrawable
        linear_layout.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        // The title and cover rows are added here in that order. addTags only starts a request,
        // and its result arrives later through the tags handler.
        addTitleView()
        addTags()
        addCoverView()
        // The chosen video comes back through onActivityResult, which passes its path to addVideo.
        add_video.setOnClickListener{
            val intent = Intent(this,PhoneVideoSelectActivity::class.java)


            Tools.startActivityForResult(false,this,intent)

        }

    }
    private fun addTitleView(){
        val titleRow = LinearLayout(this)

        val title_edit = EditText(this)
        title_edit.hint = "请在这里输入文章标题"
        // One tinted drawable instance serves as the background of both the EditText and its row.
        val drawable = resources.getDrawable(R.drawable.big_solid_button_normal,null)
        drawable.setTint(Color.parseColor("#f0f0f0"))
        title_edit.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        title_edit.background = drawable
        title_edit.setTextColor(Color.BLACK)
        title_edit.isSingleLine = true
        titleRow.addView(title_edit)
        titleRow.background = drawable
        titleRow.minimumHeight = getDp2px(45)
        title_edit.width = resources.displayMetrics.widthPixels

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            // setTextCursorDrawable exists only from Android Q. Passing null removes the custom
            // cursor drawable.
            title_edit.setTextCursorDrawable(null)
        }
        titleRow.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        // Every edit, including any setText on titleEditText made elsewhere, copies the text into
        // title. checkArticleData then reads that field instead of the view.
        title_edit.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                title = s?.toString()?:""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        linear_layout.addView(titleRow)
        titleEditText = title_edit
    }
    /**
     * The token travels as a request header here, whereas the upload and post requests put it in
     * the query string.
     */
    private fun addTags(){
        Fuel.get(Constraint.serverUrl+"/plugins/api/user/front/types/1/100", listOf("token" to getTOKEN())).responseObject(TagsRes.Deserializer(), TagsResponseHandler(this, AddTagsAction(this)))
    }
    private fun addCoverView(){
        val coverRow = LinearLayout(this)
        coverRow.orientation = LinearLayout.HORIZONTAL
        val tipsView = LinearLayout(this)
        tipsView.orientation = LinearLayout.VERTICAL
        val title = TextView(this)
        title.text = "上传封面"
        title.gravity = Gravity.LEFT
        // Subtracting 108dp leaves room beside the text for the 60dp cover and the row paddings.
        title.width = resources.displayMetrics.widthPixels - getDp2px(108)
        tipsView.addView(title)
        tipsView.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        tipsView.gravity = Gravity.TOP
        val subtitle = TextView(this)
        subtitle.text = "展示封面大小不超过800×600像素,宽高比为4:3"
        subtitle.gravity = Gravity.LEFT
        subtitle.textSize = 10f

        tipsView.addView(subtitle)
        coverRow.addView(tipsView)
        val cover = ImageView(this)
        cover.setBackgroundColor(Color.parseColor("#b5b5b5"))
        coverRow.addView(cover)
        coverRow.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        // The cover has layoutParams only after it is added to coverRow, which supplies
        // default ones; setting the size before that addView would hit a null.
        cover.layoutParams.width = getDp2px(60)
        cover.layoutParams.height = getDp2px(60)


        cover.scaleType = ImageView.ScaleType.CENTER_CROP

        val drawable = resources.getDrawable(R.drawable.big_solid_button_normal,null)
        drawable.setTint(Color.parseColor("#f0f0f0"))
        coverRow.background = drawable

        linear_layout.addView(coverRow)

        cover.isClickable = true
        // The extra carries the select-cover result code. onActivityResult recognises the returned
        // result by that same code.
        cover.setOnClickListener {
            val intent = Intent(this,NewPhotoSelectActivity::class.java)
            intent.putExtra("Result", NewPhotoSelectActivity.Result.getSelectCover())
            Tools.startActivityForResult(false,this,intent)
        }
        cover_imageView = cover
    }
    /**
     * Builds a flat text button. minimumHeight is set to 0 so that the 28dp height is not raised
     * by the default minimum.
     */
    private fun getEmptyButton():Button{
        val button = Button(this)
        button.background = resources.getDrawable(R.drawable.empty_btn_bg,null)
        button.minimumHeight = 0
        button.height = getDp2px(28)
        button.setPadding(0,0,0,0)
        button.setTextColor(Color.parseColor("#007aff"))
        return button
    }
    /**
     * Only one video may exist at a time. This holds the container of the last added video so the
     * next addVideo can remove it.
     */
    private var currentVideoContainer:LinearLayout? = null
    /**
     * The path of the chosen video, or empty when none is chosen. checkArticleData uploads from it
     * or rejects an empty value.
     */
    private var currentVideoLoaclPath = ""
    fun addVideo(url:String){
        // After a delete, this still points at a container already removed from the layout, and
        // removeView on a view that is not a child does nothing.
        if(currentVideoContainer!=null){
            currentVideoLoaclPath = ""
            TransitionManager.beginDelayedTransition(linear_layout,Fade())
            linear_layout.removeView(currentVideoContainer)
        }
        val videoContainer = LinearLayout(this)
        videoContainer.orientation = LinearLayout.VERTICAL
        val customBar = LinearLayout(this)
        customBar.orientation = LinearLayout.HORIZONTAL
        // Right-to-left direction places the first child, the delete button, at the right end of
        // the bar.
        customBar.layoutDirection = View.LAYOUT_DIRECTION_RTL

        val deleteBtn = getEmptyButton()
        deleteBtn.text = "删除"
        customBar.addView(deleteBtn)
        customBar.setPadding(getDp2px(16),getDp2px(8),getDp2px(0),getDp2px(0))
        videoContainer.addView(customBar)

        val customHolder = ImageView(this)
        customHolder.setBackgroundColor(Color.parseColor("#b5b5b5"))
        customHolder.minimumHeight = getDp2px(150)
        customHolder.scaleType = ImageView.ScaleType.MATRIX
        val drawable = resources.getDrawable(R.drawable.big_solid_button_normal,null)
        drawable.setTint(Color.parseColor("#f0f0f0"))
        videoContainer.setBackground(drawable)
        videoContainer.addView(customHolder)

        // the preview is added to the list a little later, off the calling thread
        Timer("add video layout",false).schedule(AddVideoTimerTask(this, videoContainer, url, customHolder), 300)
        // The path is recorded at once, so saving can proceed even before the preview has been
        // added.
        currentVideoLoaclPath = url
        currentVideoContainer = videoContainer


        // Deleting clears the path, so checkArticleData asks for a video again until another one
        // is picked.
        deleteBtn.setOnClickListener {
            currentVideoLoaclPath = ""
            TransitionManager.beginDelayedTransition(linear_layout,Fade())
            linear_layout.removeView(videoContainer)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Branches are chosen by resultCode, not requestCode. Only the first image of the returned
        // list is uploaded as the cover.
        if (resultCode == NewPhotoSelectActivity.Result.getSelectCover()){
            val PhotoUrlList = data!!.getStringArrayListExtra("images")
            if(PhotoUrlList!=null&&PhotoUrlList.size>0){
                uploadCover(PhotoUrlList.first())
            }
        }
        if(resultCode== PhoneVideoSelectActivity.Result.getSelectVideo()&&data!=null){
            val videoPath = data.getStringExtra("url")?: ""
            // An empty or missing url extra leaves the current video unchanged.
            if(videoPath.length>0){
                addVideo(videoPath)
            }
        }

    }

    /**
     * Posts a multipart form with an action field, which defaults to the cover action, plus the
     * file part. The dialog cannot be cancelled, and it is handed to UploadCoverCallback together
     * with this activity.
     */
    private fun uploadCover(filepath:String,action:String = "user.image.new.conver"){
        val progressBar = ProgressBar(this)
        val progressLayout = LinearLayout(this)
        progressLayout.orientation = LinearLayout.HORIZONTAL
        progressLayout.gravity = Gravity.CENTER
        progressLayout.addView(progressBar)
        progressLayout.setPadding(0,0,0,getDp2px(16))
        val alertDialog = AlertDialog.Builder(this).
        setTitle("正在上传").
        setMessage("图片正在上传，请稍后。").
        setCancelable(false).
        setView(progressLayout).
        create()

        runOnUiThread(UploadCoverShowRunnable(alertDialog))

        Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${getTOKEN()}").
        add(InlineDataPart(action,"action")).
        add(CoverFileDataPartFactory(filepath)).
        requestProgress(UploadProgressLogger).
        responseObject(UploadActivity.Upload.Deserializer(), UploadCoverCallback(this, alertDialog))
    }
    /**
     * Shows the dialog on the UI thread and returns it so the caller can close it later.
     * postArticle passes it to its response handler.
     */
    private fun showAlert(title:String = "提示",message:String = "",showProgressBar:Boolean = true,cancelable:Boolean = false):AlertDialog{
        val alert = AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(cancelable).create()
        if(showProgressBar){
            val progressBar = ProgressBar(this)
            val progressLayout = LinearLayout(this)
            progressLayout.orientation = LinearLayout.HORIZONTAL
            progressLayout.gravity = Gravity.CENTER
            progressLayout.addView(progressBar)
            progressLayout.setPadding(0,0,0,getDp2px(16))
            alert.setView(progressLayout)
        }
        runOnUiThread { alert.show() }
        return alert
    }
    /**
     * The checks run in a fixed order, and the first one that fails shows its toast and stops. For
     * example, with a title but type_id 0, the user sees only the type message.
     */
    fun checkArticleData(){
        if(article_obj==null){
            Tools.NewToast(this,"数据错误")
            return
        }
        if(title.isEmpty()){
            Tools.NewToast(this,"请输入标题")
            return
        }
        if(type_id==0){
            Tools.NewToast(this,"请选择文章类型")
            return
        }
        if(coverUrl.isEmpty()){
            Tools.NewToast(this,"请选择一张封面")
            return
        }
        if(currentVideoLoaclPath.isEmpty()){
            Tools.NewToast(this,"请选择一个视频")
            return
        }
        uploadVideo(currentVideoLoaclPath){videoUrl ->
            if(videoUrl==null) return@uploadVideo
            val imageList = ArrayList<Cover>()
            imageList.add(Cover(coverUrl,coverFullUrl))
            // The video url becomes the article content. Sort is 0, summary is empty, type is
            // fixed at 1, and a single cover is sent.
            val obj = Article(article_obj!!.id,videoUrl,0,"",title,1,type_id,imageList)
            postArticle(obj)
            println("postArticle(obj)")
        }
    }
    /**
     * callback runs only on a successful response, and it receives the first entry's url. The
     * loaded video is already on the server, so its stored path is passed on without an upload.
     */
    private fun uploadVideo(filepath:String,action:String = "file.user.new.video",callback:(String?)->Unit){
        // Skips the upload when the path is the server url joined to the loaded content. For
        // example, with server url S and content c, only the exact string S/c reuses c. Any newly
        // picked local file is uploaded.
        if(filepath=="${Constraint.serverUrl}/${article_obj?.content}") return callback(article_obj!!.content)
        val progressBar = ProgressBar(this)
        val progressLayout = LinearLayout(this)
        progressLayout.orientation = LinearLayout.HORIZONTAL
        progressLayout.gravity = Gravity.CENTER
        progressLayout.addView(progressBar)
        progressLayout.setPadding(0,0,0,getDp2px(16))
        val alertDialog = AlertDialog.Builder(this).
        setTitle("正在上传").
        setMessage("视频正在上传，请稍后。").
        setCancelable(false).
        setView(progressLayout).
        create()

        runOnUiThread(UploadVideoShowRunnable(alertDialog))

        // Uses the file upload endpoint, while covers go to the image endpoint. The callback is
        // passed on to UploadVideoCallback along with the dialog.
        Fuel.upload("${Constraint.serverUrl}/api/common/file/user/file/upload?token=${getTOKEN()}").
        add(InlineDataPart(action,"action")).
        add(UploadVideoFileProvider(filepath)).
        requestProgress(UploadVideoProgress).
        responseObject(UploadActivity.Upload.Deserializer(), UploadVideoCallback(this, alertDialog, callback))
    }
    /**
     * Only the code of the post reply is read. Because every property has a default, Gson can use
     * the no-argument constructor, so a missing code parses as 0.
     */
    data class SimpleData(var code:Int = 0){
        class Deserializer: ResponseDeserializable<SimpleData>{
            override fun deserialize(content: String): SimpleData {
                return Gson().fromJson(content,SimpleData::class.java)
            }
        }
    }
    /**
     * Gson turns the Article into the JSON body, so the property names become the keys the server
     * receives.
     */
    private fun postArticle(obj:Article){

        val alert = showAlert("发送文章中","正在发送文章，请稍后。")

        Fuel.post("${Constraint.serverUrl}/plugins/api/user/new/news?token=${getTOKEN()}").jsonBody(Gson().toJson(obj)).responseObject(SimpleData.Deserializer(), PostArticleResponseHandler(this, alert))
    }
    /**
     * One article type as returned by the tags request. tags holds these for the type selector.
     */
    data class Tag(val id:Int,val name:String,val sort:Int){
        class Deserializer: ResponseDeserializable<Tag>{
            override fun deserialize(content: String): Tag {
                return Gson().fromJson(content,Tag::class.java)
            }
        }
    }
    /**
     * Page of tags: count plus the list itself.
     */
    data class TagsData(val count:Int,val list:ArrayList<Tag>){
        class Deserializer: ResponseDeserializable<TagsData>{
            override fun deserialize(content: String): TagsData {
                return Gson().fromJson(content,TagsData::class.java)
            }
        }
    }
    /**
     * Envelope of the tags request. Unlike ArticleRes, its data is declared non-null.
     */
    data class TagsRes(val code:Int,val data:TagsData){
        class Deserializer: ResponseDeserializable<TagsRes>{
            override fun deserialize(content: String): TagsRes {
                return Gson().fromJson(content,TagsRes::class.java)
            }
        }
    }
}
