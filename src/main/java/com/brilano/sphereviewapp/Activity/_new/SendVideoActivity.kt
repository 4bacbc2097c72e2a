/*
 * Runs a screen for composing a video post: the user picks a video, a cover image and a type, and
 * sending uploads the video and then posts an article record to the server. initUI sets up the
 * window and title bar, then calls addTags to fill the type spinner from the server and
 * addCoverView to add the cover row. Picker results come back through onActivityResult. A chosen
 * video goes to addVideo and a chosen image goes to uploadCover, and these fill
 * currentVideoLoaclPath, coverUrl and coverFullUrl. The send action runs checkArticleData, which
 * requires those fields and type_id to be set, then chains uploadVideo into postArticle.
 */
package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.media.ThumbnailUtils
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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.Activity.manager.gallery.PhoneVideoSelectActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint

import java.io.File
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule

/**
 * The draft lives in fields rather than in views: the video path, the uploaded cover urls and the
 * selected type id are what checkArticleData reads when sending.
 */
class SendVideoActivity : NavigationActivity() {

    /**
     * Codes stored in Paragraphs.type; a Paragraphs defaults to empty (0), and addText creates
     * text (1) entries.
     */
    object ParagraphsType{
        val empty = 0
        val text = 1
        val photo = 2
    }

    /**
     * One draft block whose context holds its current text, kept in sync by the watcher in
     * addText. Data-class equality compares all fields, so the random id keeps
     * totalParagraphs.remove from matching a different block with the same text.
     */
    data class Paragraphs(var id:String, var type:Int = ParagraphsType.empty , var context:String, var link: String = "")

    private lateinit var linear_layout: LinearLayout
    private lateinit var add_video: Button
    private lateinit var cover_imageView: ImageView
    private lateinit var tag_spinner: Spinner
    /**
     * Id of the selected type; 0 means no type has been loaded yet, which checkArticleData
     * rejects.
     */
    private var type_id = 0
    /**
     * Sent as the article title; checkArticleData refuses to send when it is empty.
     */
    private var title = "视频"
    /**
     * Set only by a successful cover upload, together with coverFullUrl; while it is empty,
     * sending is blocked.
     */
    private var coverUrl: String = ""
    private var coverFullUrl: String = ""
    /**
     * Local path of the chosen video; empty means none. Both deleting the video block and
     * replacing it clear this path.
     */
    private var currentVideoLoaclPath = ""
    /**
     * Last video block added, kept so that addVideo can remove it before adding a replacement.
     */
    private var currentVideoContainer: LinearLayout? = null
    /**
     * Types from the server, in the same order as the spinner's items.
     */
    private var tags: ArrayList<Tag> = arrayListOf()
    /**
     * Text blocks from addText, in the order they were added.
     */
    private var totalParagraphs : ArrayList<Paragraphs> = arrayListOf()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.send_video_activity)

        initUI()


    }

    /**
     * Runs once from onCreate. The order matters because tag_spinner and linear_layout must be
     * looked up before addTags and addCoverView use them.
     */
    private fun initUI() {

        // KitKat-only devices get a translucent status bar; Lollipop and later instead draw the
        // content behind a transparent status bar.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {

            // Clear translucent status and navigation bars
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            // Draw behind status bar
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

            // Make status bar color transparent
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT

            setImmersive(true)

        }
        // This assignment replaces the flags set above rather than adding to them. It leaves dark
        // status bar icons and a full-screen layout, and drops LAYOUT_STABLE.
        window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        tag_spinner = findViewById(R.id.tag_spinner)


        val bar = findViewById<TitleBar>(R.id.title_bar)

        bar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        bar.setLeftTextColor(Color.WHITE)
        bar.setTitleColor(Color.BLACK)
        bar.setActionTextColor(Color.parseColor("#007aff"))
        bar.setLeftImageResource(R.drawable.back_icon_blue)
        bar.setLeftText("返回")
        bar.setTitle("新建视频")
        bar.setDividerColor(Color.GRAY)
        bar.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // The send action only validates and starts the upload chain; nothing is sent if a check
        // fails.
        val action = object : TitleBar.TextAction("发送") {
            override fun performAction(view: View?) {
                println("发送")
                checkArticleData()

            }
        }
        bar.addAction(action)


        val constraintSet = ConstraintSet()
        val layout = findViewById<ConstraintLayout>(R.id.view)
        // ConstraintSet.clone throws if any child lacks an id, so missing ids are generated before
        // cloning.
        layout.children.forEach {
            if (it.id == View.NO_ID) {
                it.id = View.generateViewId()
            }
        }
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))

        // Pushes the title bar down from the top by nativeBarHeight, because the layout is drawn
        // from the very top of the screen.
        constraintSet.connect(bar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, nativeBarHeight)
        constraintSet.applyTo(findViewById(R.id.view))

        linear_layout = findViewById<LinearLayout>(R.id.linear_layout)


        add_video = findViewById<Button>(R.id.add_video)


        // The picker's answer comes back through onActivityResult with the selectVideo result
        // code.
        add_video.setOnClickListener {
            val intent = Intent(this, PhoneVideoSelectActivity::class.java)
            Tools.startActivityForResult(false, this, intent)
        }

        // The 8dp fully transparent shape works as a spacer. SHOW_DIVIDER_MIDDLE draws it only
        // between children, which gives 8dp gaps between blocks with no visible line.
        linear_layout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        linear_layout.dividerPadding = 5
        linear_layout.dividerDrawable = ShapeDrawable().apply {
            this.intrinsicWidth = 8.dp2px
            this.intrinsicHeight = 8.dp2px
            this.alpha = 0
        }
        linear_layout.setPadding(8.dp2px, 8.dp2px, 8.dp2px, 8.dp2px)


        addTags()

        addCoverView()


    }

    /**
     * Loads the type list asynchronously; until it succeeds, type_id stays 0 and sending is
     * blocked. A failure only prints the error, so the spinner stays empty.
     */
    private fun addTags() {
        val onTagSelected = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position is the adapter position, and the adapter was built from tags in the
                // same order, so it indexes tags directly.
                type_id = tags.get(position).id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val parameters = listOf("token" to TOKEN)
        // On success the list, the spinner items and type_id are replaced together. type_id is set
        // to the first type directly, so a value exists even before the spinner reports its first
        // selection.
        Fuel.get("${Constraint.serverUrl}/plugins/api/user/front/types/1/100", parameters).responseObject(TagsRes.Deserializer()) { request, response, result ->
            result.fold(success = { tagsRes ->
                println(tagsRes)
                tags = tagsRes.data.list
                tag_spinner.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        tags.map { tag -> tag.name })
                type_id = tagsRes.data.list.get(0).id
                tag_spinner.onItemSelectedListener = onTagSelected

            }, failure = { err ->
                err.printStackTrace()
                println(err)

            })
        }
    }

    /**
     * Adds the first block of linear_layout: a label column beside a 60dp grey cover tile. Tapping
     * the tile opens the photo picker in selectCover mode, and onActivityResult handles what it
     * returns.
     */
    private fun addCoverView() {
        val context = this
        val container = LinearLayout(context)
        container.orientation = LinearLayout.HORIZONTAL
        val text_group = LinearLayout(context)
        text_group.orientation = LinearLayout.VERTICAL
        val title = TextView(context)
        title.text = "上传封面"
        title.gravity = Gravity.LEFT
        // Leaves 108dp of the screen width for the cover tile and the paddings beside the label.
        title.width = (resources.displayMetrics.widthPixels - 108.dp2px)
        text_group.addView(title)
        text_group.setPadding(8.dp2px, 8.dp2px, 8.dp2px, 8.dp2px)
        text_group.gravity = Gravity.TOP
        val descLabel = TextView(context)
        descLabel.text = "展示封面大小不超过800×600像素,宽高比为4:3"
        descLabel.gravity = Gravity.LEFT
        descLabel.textSize = 10f
        text_group.addView(descLabel)
        container.addView(text_group)

        val cover= ImageView(context)
        cover.setBackgroundColor(Color.parseColor("#b5b5b5"))
        container.addView(cover)
        container.setPadding(8.dp2px, 8.dp2px, 8.dp2px, 8.dp2px)
        // An ImageView only has layoutParams after addView has given it default ones, so these
        // size settings must come after container.addView(cover).
        cover.layoutParams.width = 60.dp2px
        cover.layoutParams.height = 60.dp2px
        cover.scaleType = ImageView.ScaleType.CENTER_CROP
        val button_style = resources.getDrawable(R.drawable.big_solid_button_normal,null)
        button_style.setTint(Color.parseColor("#f0f0f0"))
        container.background = button_style

        linear_layout.addView(container)
        cover.isClickable = true
        cover.setOnClickListener {
            val intent = Intent(this, NewPhotoSelectActivity::class.java)
            intent.putExtra("Result", NewPhotoSelectActivity.Result.selectCover)
            Tools.startActivityForResult(false, this, intent)
        }
        cover_imageView = cover
    }

    /**
     * Builds a flat text-style button with no minimum height, 28dp tall and with zero padding,
     * used for the actions in block headers.
     */
    private fun getEmptyButton(): Button {
        val btn = Button(this)
        btn.background = getResources().getDrawable(R.drawable.empty_btn_bg, null)
        btn.setMinimumHeight(0)
        btn.setHeight(28.dp2px)
        btn.setPadding(0, 0, 0, 0)
        btn.setTextColor(Color.parseColor("#007aff"))
        return btn
    }

    /**
     * Appends an editable text block with a header of buttons and registers a matching Paragraphs
     * entry in totalParagraphs.
     */
    private fun addText() {
        val context = this
        val paragraphContainer = LinearLayout(context)
        paragraphContainer.orientation = LinearLayout.VERTICAL

        val buttonPanel = LinearLayout(context)
        buttonPanel.orientation = LinearLayout.HORIZONTAL
        // RTL direction places the first added button, delete, at the right edge, with the link
        // button to its left.
        buttonPanel.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        val delBtn = getEmptyButton()
        delBtn.text = "删除"
        val addUrlBtn = getEmptyButton()
        addUrlBtn.text = "添加链接"

        buttonPanel.addView(delBtn)
        buttonPanel.addView(addUrlBtn)
        buttonPanel.setPadding(16.dp2px, 8.dp2px, 0.dp2px, 0.dp2px)
        paragraphContainer.addView(buttonPanel)

        val editText = EditText(context)
        editText.hint = "请在这里输入文字,形成自然段。"
        editText.textSize = 14f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editText.setTextCursorDrawable(null)
        }
        val style =  resources.getDrawable(R.drawable.big_solid_button_normal,null)

        style.setTint(Color.parseColor("#f0f0f0"))
        editText.background = style
        editText.setTextColor(Color.BLACK)
        editText.maxLines = 50
        editText.width = resources.displayMetrics.widthPixels
        editText.height = 110.dp2px

        editText.setPadding(8.dp2px, 8.dp2px, 8.dp2px, 8.dp2px)
        editText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        // Replaces the 50 set above; the last assignment wins.
        editText.maxLines = 5
        editText.setSingleLine(false)
        editText.layoutDirection = LinearLayout.LAYOUT_DIRECTION_LTR
        editText.gravity = Gravity.TOP
        paragraphContainer.background = style
        paragraphContainer.addView(editText)
        TransitionManager.beginDelayedTransition(linear_layout, Fade())
        linear_layout.addView(paragraphContainer)

        // Created with empty text and updated after every edit by the watcher, so its context
        // follows the field's current text.
        val paragraphsObj = Paragraphs(id = UUID.randomUUID().toString(), type = ParagraphsType.text, context = "")
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                paragraphsObj.context = editText.text.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        totalParagraphs.add(paragraphsObj)

        // Removes both the data entry and the view, so the block no longer counts in
        // totalParagraphs.
        delBtn.setOnClickListener {
            editText.addTextChangedListener(null)
            totalParagraphs.remove(paragraphsObj)
            TransitionManager.beginDelayedTransition(linear_layout, Fade())
            linear_layout.removeView(paragraphContainer)
        }

    }

    /**
     * Shows the picked video as a block with a delete button and a thumbnail, and records url as
     * the video to send. Any earlier block is removed first and its path cleared, so a new pick
     * replaces the old one.
     */
    private fun addVideo(url: String) {
        if (currentVideoContainer != null) {
            currentVideoLoaclPath = ""
            TransitionManager.beginDelayedTransition(linear_layout, Fade())
            linear_layout.removeView(currentVideoContainer)
        }

        val context = this
        val paragraphContainer = LinearLayout(context)
        paragraphContainer.orientation = LinearLayout.VERTICAL


        val buttonPanel = LinearLayout(context)
        buttonPanel.orientation = LinearLayout.HORIZONTAL
        buttonPanel.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        val delBtn = getEmptyButton()
        delBtn.text = "删除"


        buttonPanel.addView(delBtn)

        buttonPanel.setPadding(16.dp2px, 8.dp2px, 0.dp2px, 0.dp2px)
        paragraphContainer.addView(buttonPanel)

        val thumbnail = ImageView(context)
        thumbnail.setBackgroundColor(Color.parseColor("#b5b5b5"))
        thumbnail.setMinimumHeight(150.dp2px)
        thumbnail.scaleType = ImageView.ScaleType.MATRIX
        val style =  resources.getDrawable(R.drawable.big_solid_button_normal,null)
        style.setTint(Color.parseColor("#f0f0f0"))
        paragraphContainer.background = style
        paragraphContainer.addView(thumbnail)



        // Add the video block after a short delay, on the UI thread
        Timer("add video layout", false).schedule(300) {
            // The Timer fires on its own background thread, so the view changes and the thumbnail
            // decode are moved onto the UI thread.
            runOnUiThread {
                TransitionManager.beginDelayedTransition(linear_layout, Fade())
                linear_layout.addView(paragraphContainer)
                // For a file that cannot be decoded, the bitmap is null and the grey background
                // stays visible.
                thumbnail.setImageBitmap(getVideoCover(url))
            }
        }

        // Recorded at once rather than when the view appears, so a send within the 300 ms delay
        // already sees the video.
        currentVideoLoaclPath = url
        currentVideoContainer = paragraphContainer

        // Clearing the path is what stops checkArticleData from sending this video.
        delBtn.setOnClickListener {
            currentVideoLoaclPath = ""
            TransitionManager.beginDelayedTransition(linear_layout, Fade())
            linear_layout.removeView(paragraphContainer)
        }

    }

    /**
     * Matches the result codes defined by the two picker activities and ignores requestCode.
     * Example: a video result with url "/sdcard/a.mp4" calls addVideo, while a missing or empty
     * url is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println(requestCode)
        println(resultCode)
        println(data?.getStringExtra("url"))
        if (resultCode == PhoneVideoSelectActivity.Result.selectVideo) {
            val url = data?.getStringExtra("url") ?: ""
            if (url.length > 0) {
                addVideo(url)
            }
        }
        if (resultCode == NewPhotoSelectActivity.Result.selectCover) {
            // For a cover result, data must be non-null, since !! throws otherwise; only the first
            // image path is uploaded.
            val images = data!!.getStringArrayListExtra("images")
            if (images != null && images.size > 0) {
                val first = images.first()
                uploadCover(first)
            }
        }

    }

    /**
     * Shows a non-cancelable progress dialog and uploads the file as a multipart form with an
     * action field and a file field. The dialog is dismissed whatever the outcome. Only success
     * sets coverUrl and coverFullUrl, from the first returned entry; a failure keeps the previous
     * values.
     */
    private fun uploadCover(filepath: String, action: String = "user.image.new.conver") {
        val context = this
        val progress = ProgressBar(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER
        layout.addView(progress)
        layout.setPadding(0, 0, 0, 16.dp2px)
        var alert = AlertDialog.Builder(context)
                .setTitle("正在上传")
                .setMessage("图片正在上传，请稍后。")
                .setCancelable(false)
                .setView(layout)
                .create()

        runOnUiThread { alert.show() }

        Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${TOKEN}")
                .add(InlineDataPart(action, "action"))
                .add({ FileDataPart(File(filepath), name = "file") })
                .requestProgress(ProgressLogger)
                .responseObject(UploadActivity.Upload.Deserializer()) { _, _, result ->
                    alert.dismiss()
                    result.fold(success = { upload ->
                        coverUrl = upload.data.first().url
                        coverFullUrl = upload.data.first().fullurl
                    }, failure = { err ->
                        err.printStackTrace()
                    })
                }
    }

    /**
     * The callback gets the url on success; a failure shows the error toast and does not call it.
     */
    private fun uploadVideo(filepath: String, action: String = "file.user.new.video",callback : (String?)-> Unit) {
        val context = this
        val progress = ProgressBar(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER
        layout.addView(progress)
        layout.setPadding(0, 0, 0, 16.dp2px)
        var alert = AlertDialog.Builder(context)
                .setTitle("正在上传")
                .setMessage("视频正在上传，请稍后。")
                .setCancelable(false)
                .setView(layout)
                .create()

        runOnUiThread { alert.show() }

        // Uses the same dialog and multipart form as uploadCover, but against the file endpoint,
        // with the file part from FilePartProvider. The result goes to UploadResultHandler along
        // with this activity, the dialog and the callback.
        Fuel.upload("${Constraint.serverUrl}/api/common/file/user/file/upload?token=${TOKEN}")
                .add(InlineDataPart(action, "action"))
                .add(FilePartProvider(filepath))
                .requestProgress(ProgressLogger)
                .responseObject(UploadActivity.Upload.Deserializer(), UploadResultHandler(this, alert, callback))
    }

    /**
     * Builds a dialog, shows it on the UI thread and returns it at once, so the caller can close
     * it when its work ends, as postArticle does.
     */
    private fun showAlert(title: String = "提示", message: String = "", showProgressBar: Boolean = true, cancelable: Boolean = false): AlertDialog {
        val context = this
        var alert = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .create()

        if (showProgressBar) {
            val progress = ProgressBar(context)
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.CENTER
            layout.addView(progress)
            layout.setPadding(0, 0, 0, 16.dp2px)
            // The progress view is set before show, which is only posted afterwards to the UI
            // thread.
            alert.setView(layout)
        }
        val runnable = Runnable { alert.show() }

        runOnUiThread(runnable)
        return alert
    }

    /**
     * Shape of the type-list response; Gson maps JSON keys onto these property names, and
     * data.list becomes tags.
     */
    internal data class TagsRes(val code: Int, val data: TagsData) {

        //Deserializer
        class Deserializer : ResponseDeserializable<TagsRes> {
            override fun deserialize(content: String) = Gson().fromJson(content, TagsRes::class.java)
        }
    }

    internal data class TagsData(val count: Int, val list: ArrayList<Tag>) {

        //Deserializer
        class Deserializer : ResponseDeserializable<TagsData> {
            override fun deserialize(content: String) = Gson().fromJson(content, TagsData::class.java)
        }
    }

    /**
     * One type: id goes into type_id and name is shown in the spinner.
     */
    internal data class Tag(val id: Int, val name: String, val sort: Int) {

        //Deserializer
        class Deserializer : ResponseDeserializable<Tag> {
            override fun deserialize(content: String) = Gson().fromJson(content, Tag::class.java)
        }
    }

    /**
     * Gson uses these property names as JSON keys, so cover_url and full_cover_url are the keys
     * sent inside image_list.
     */
    private data class Cover(val cover_url: String, val full_cover_url: String)

    /**
     * Request body of postArticle. content carries the uploaded video url and image_list the
     * single cover; the defaults fill the fields this screen does not collect.
     */
    private data class Article(val id: Int, val content: String, val sort: Int = 0, val summary: String = "", val title: String = "", val type: Int = 1, val type_id: Int, val app_type: Int = 1, val image_list: ArrayList<Cover>)

    /**
     * Only code is read; postArticle treats 200 as success.
     */
    data class SimpleData(var code:Int = 0) {

        //Deserializer
        class Deserializer : ResponseDeserializable<SimpleData> {
            override fun deserialize(content: String): SimpleData = Gson().fromJson(content, SimpleData::class.java)
        }
    }

    /**
     * Shows a blocking dialog, posts obj as JSON and closes the dialog on any response. Only code
     * 200 shows the success toast and closes the screen; any other code or a failure leaves the
     * user on the screen with no message.
     */
    private fun postArticle(obj : Article){
        val alert = showAlert("发送视频中","正在发送视频，请稍后。")
        Fuel.post("${Constraint.serverUrl}/plugins/api/user/new/news?token=${TOKEN}")
                .jsonBody(Gson().toJson(obj))
                .responseObject(SimpleData.Deserializer()) { request, response, result ->
                    alert.cancel()
                    result.fold(success = { data ->
                        if(data.code == 200){

                            Tools.NewToast(this,"发送成功",1000)
                            // Closes the screen 500 ms after the toast, from the Timer's thread.
                            Timer().schedule(500) { finish() }
                        }
                    },failure = { err ->

                    })

                }

    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns, so at most
     * one message appears per tap. Example: with a cover uploaded but no video picked, only the
     * video toast shows.
     */
    private fun checkArticleData() {


        if(title.length == 0){
            Tools.NewToast(this,"请输入标题")
            return
        }
        if(type_id == 0){
            Tools.NewToast(this,"请选择视频类型")
            return
        }
        if(coverUrl.length == 0){
            Tools.NewToast(this,"请选择一张封面")
            return
        }
        if(currentVideoLoaclPath.isEmpty()){
            Tools.NewToast(this,"请选择一个视频")
            return
        }


        // The video is uploaded only after every check passes. Its url arrives in the callback,
        // and a null url ends the chain without posting.
        uploadVideo(currentVideoLoaclPath, callback = fun(url: String?){
            url?:return

            // Example: with coverUrl u and coverFullUrl f, image_list is [Cover(u, f)] and content
            // is the uploaded video url.
            val imageList: ArrayList<Cover> = arrayListOf(Cover(coverUrl,coverFullUrl))
            val obj = Article(0,content = url,sort = 0 ,summary = "",title = title,type = 1,type_id = type_id, app_type = 1, image_list = imageList)
            postArticle(obj)
            println("postArticle(obj)")
        })


    }
}

/**
 * Frame of the video at path for its preview; null when the file cannot be decoded.
 */
fun getVideoCover(path: String): Bitmap? = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)
