/*
 * Builds a form for composing a video post: a title field, tag buttons loaded from the server, a
 * cover picker and a video picker, all stacked in linear_layout. Picker results come back through
 * onActivityResult. A picked cover is uploaded at once, while a picked video is only previewed and
 * its local path kept. Listeners write the fields title, type_id, coverUrl and
 * currentVideoLoaclPath, and the title bar's send action reads them in checkArticleData. If all
 * four are set, the video is uploaded and its returned url is posted, with the cover, as an
 * Article JSON body.
 */
package com.brilano.sphereviewapp.Activity.manager.create

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.Activity._new.NewPhotoSelectActivity
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.Activity._new.getVideoCover
import com.brilano.sphereviewapp.Activity.manager.gallery.PhoneVideoSelectActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import kotlinx.android.synthetic.main.create_video_activity.*

import java.io.File
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule

class  UserVideoCreateActivity :  NavigationActivity(){
    /**
     * The layout of the latest video preview, so that a new pick can remove the old one before
     * adding its own; it is assigned only in addVideo.
     */
    private var currentVideoContainer:LinearLayout?=null
    /**
     * Assigned at the end of addCoverView, so it can only be read after initUI has run; earlier
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var cover_imageView: ImageView
    lateinit var linear_layout:LinearLayout
    /**
     * Mirrors the title EditText through its afterTextChanged listener; an empty value makes
     * checkArticleData refuse to send.
     */
    private var title:String=""
    /**
     * 0 means no tag chosen and blocks sending; a tag button click sets it to that tag's id, and
     * the latest click wins.
     */
    var type_id = 0
    /**
     * Both cover urls start empty and are sent together as the single Cover in Article.image_list;
     * only coverUrl is checked before sending.
     */
    var coverFullUrl = ""
    var coverUrl = ""
    /**
     * Local file path of the picked video; an empty string means no video, and both the delete
     * button and a replacement pick clear it.
     */
    private var currentVideoLoaclPath = ""

    /**
     * Integer codes stored in Paragraphs.type; empty (0) is the constructor default.
     */
    object ParagraphsType {
        val empty = 0
        val text = 1
        val photo = 2
    }

    /**
     * One text block of the post: id is a random UUID string, context holds the typed text and
     * link is filled in by the addLink dialog.
     */
    data class Paragraphs(var id:String,var type:Int=ParagraphsType.empty,var context:String,var link:String="")
    var tags=ArrayList<Tag>()
    /**
     * Holds a Paragraphs entry for each text block currently shown; addText appends to it and that
     * block's delete button removes from it.
     */
    private var totalParagraphs=ArrayList<Paragraphs>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_video_activity)
        initUI()

    }

    private lateinit var add_video: Button
    /**
     * Sets up the window and title bar, then builds the form, appending title, then cover to
     * linear_layout in call order; tag buttons go into the separate all_types container and arrive
     * later, once the request answers.
     */
    private fun initUI(){
        // KitKat alone gets a translucent status bar; Lollipop and later clear the translucent
        // flags and instead paint a transparent status bar that the layout draws behind.
        if (hasKitKat()&&!hasLollipop()){
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()){

            with(window) {
                clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                )
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = android.graphics.Color.TRANSPARENT
            }

            setImmersive(true)
        }
        // This runs on every version after the branch and replaces, rather than adds to, the flags
        // set above, so LAYOUT_STABLE is dropped and dark status-bar icons are requested.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        val titleBar= findViewById<TitleBar>(R.id.titleBar)
        // An eight-digit color string is read as ARGB, so the leading 00 alpha makes this
        // background fully transparent.
        titleBar.setBackgroundColor(android.graphics.Color.parseColor("#0064b4ff")) //设置背景色
        titleBar.setLeftTextColor(Color.WHITE) //设置左边文字的颜色
        titleBar.setTitleColor(Color.BLACK) //设置标题的颜色
        titleBar.setActionTextColor(android.graphics.Color.parseColor("#007aff")) //设置右边的文字颜色
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回") //设置左边的文字
        titleBar.setTitle("新建视频") //设置标题
        titleBar.setDividerColor(android.graphics.Color.GRAY) //设置分割线的颜色
        titleBar.setLeftClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                finish()
            }
        }) //点击事件
        // The text action on the right is the only way to send; it runs the checks, and they may
        // stop at the first missing field.
        titleBar.addAction(object:TitleBar.TextAction("发送"){
            override fun performAction(view: View) {
                checkArticleData()
            }
        })
        val set=ConstraintSet()
        val root=findViewById<ConstraintLayout>(R.id.view)
        // ConstraintSet.clone needs every child to have an id, so children without one get a
        // generated id first.
        for(view in root.getChildren()){
            if(view.id== View.NO_ID){
                view.id=View.generateViewId()
            }
        }
        set.clone(findViewById<ConstraintLayout>(R.id.view))
        // Puts the title bar's top a native-bar height below the parent's top, so it is not hidden
        // under the transparent status bar.
        set.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,getNativeBarHeight())
        set.applyTo(findViewById<ConstraintLayout>(R.id.view))
        linear_layout = findViewById<LinearLayout>(R.id.linear_layout)
        add_video = findViewById<Button>(R.id.add_video)
        // The chosen video comes back in onActivityResult, matched by
        // PhoneVideoSelectActivity.Result.selectVideo as the result code.
        add_video.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val intent = Intent(this@UserVideoCreateActivity, PhoneVideoSelectActivity::class.java)
                Tools.startActivityForResult(false, this@UserVideoCreateActivity,intent)
            }

        })
        linear_layout.setDividerPadding(5)
        // Dividers are drawn only between children, so the first and last blocks get no extra gap.
        linear_layout.showDividers= LinearLayout.SHOW_DIVIDER_MIDDLE
        // The divider is invisible (alpha 0) but keeps its 8dp intrinsic size, so it acts only as
        // spacing between blocks.
        val shapeDrawable = ShapeDrawable()
        shapeDrawable.setIntrinsicWidth(getDp2px(8))
        shapeDrawable.setIntrinsicHeight(getDp2px(8))
        shapeDrawable.setAlpha(0)
        linear_layout.dividerDrawable = shapeDrawable
        linear_layout.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        addTitleView()
        addTags()
        addCoverView()
    }

    /**
     * Opens a dialog for editing one paragraph's link. The text field is prefilled with any
     * existing link, and dataObj is changed only by the positive button; cancel leaves it as it
     * was.
     */
    private fun addLink(dataObj: Paragraphs){
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val editText_link=EditText(this)
        editText_link.hint="请输入链接地址"
        val all_bg_drawable = this@UserVideoCreateActivity.resources.getDrawable(R.drawable.big_solid_button_normal, null)
       all_bg_drawable.setTint(android.graphics.Color.parseColor("#f0f0f0"))
        editText_link.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        editText_link.minHeight=getDp2px(45)
        editText_link.background= all_bg_drawable
        editText_link.setTextColor(android.graphics.Color.BLACK)
        editText_link.isSingleLine=true
        layout.addView(editText_link)
        layout.minimumHeight=getDp2px(45)
        // -1 is MATCH_PARENT, so the field spans the dialog width at a fixed 45dp height.
        editText_link.layoutParams= LinearLayout.LayoutParams(-1,getDp2px(45))
        val textView=TextView(this)
        textView.text="* 超链接将被添加在这个自然段。"
        textView.gravity= Gravity.LEFT
        textView.setTextSize(12f)
        textView.setTextColor(android.graphics.Color.BLACK)
        textView.setPadding(0,getDp2px(8),0,0)
        layout.addView(textView)
        
        if (dataObj.link.length>0){
            editText_link.setText(dataObj.link, TextView.BufferType.EDITABLE)
        }

        layout.setPadding(getDp2px(16),getDp2px(6),getDp2px(16),getDp2px(0))
        // Not cancelable, so back or an outside tap cannot close it; only the two buttons can.
        val alert = AlertDialog.Builder(this)
            .setTitle("添加超链接")
            .setPositiveButton("添加", DialogInterface.OnClickListener { dialogInterface, i ->
                dataObj.link=editText_link.text.toString()
            })
            .setNegativeButton("取消",null)
            .setCancelable(false)
            .create()
        alert.setView(layout)
        // Called from the UI thread, runOnUiThread runs the block at once, so the dialog shows
        // before this method returns.
        this@UserVideoCreateActivity.runOnUiThread {
            alert.show()
        }
    }
    /**
     * Gson writes these property names as JSON keys inside image_list.
     */
    private data class Cover(val cover_url:String,val full_cover_url:String)
    /**
     * Adds the title input as the first block of linear_layout and keeps the title field in step
     * with every edit.
     */
    private fun addTitleView() {
        val layout = LinearLayout(this)
        val editText=EditText(this)
        editText.hint="请在这里输入视频标题"
        val all_bg_drawable =
            this@UserVideoCreateActivity.resources.getDrawable(R.drawable.big_solid_button_normal, null)
        all_bg_drawable.setTint(android.graphics.Color.parseColor("#f0f0f0"))
        editText.setPadding(getDp2px(8), getDp2px(8), getDp2px(8), getDp2px(8))

        editText.background = all_bg_drawable
        editText.setTextColor(android.graphics.Color.BLACK)
        editText.isSingleLine = true
        layout.addView(editText)
        layout.background = all_bg_drawable
        layout.minimumHeight = getDp2px(45)
        /**
         * Asks for the full screen width in pixels; the wrapping layout then fits it to the row.
         */
        editText.setWidth(this.getResources().displayMetrics.widthPixels )
        /**
         * The setter for textCursorDrawable exists only from API 29, hence the version check.
         */
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            editText.textCursorDrawable=null
        }
        /**
         * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full row width, height from content.
         */
        layout.setLayoutParams(LinearLayout.LayoutParams(-1,-2))

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // A null Editable is stored as an empty title, which the send check treats as
                // missing.
                title = s?.toString()?:""
            }

        })
        linear_layout.addView(layout)
    }
    /**
     * Response envelope for the tag list; addTags treats only code 200 as success.
     */
    data class TagsRes(val code:Int, val data:TagsData){
        class Deserializer : ResponseDeserializable<TagsRes>{
            override fun deserialize(content: String): TagsRes{
                return Gson().fromJson(content,TagsRes::class.java)
            }
        }
    }

    data class TagsData(val count:Int, val list:ArrayList<Tag>){
        class Deserializer : ResponseDeserializable<TagsData>{
            override fun deserialize(content: String): TagsData{
                return Gson().fromJson(content,TagsData::class.java)
            }
        }
    }

    data class Tag(val id:Int, val name:String, val sort:Int){
        class Deserializer : ResponseDeserializable<Tag>{
            override fun deserialize(content: String): Tag{
                return Gson().fromJson(content,Tag::class.java)
            }
        }
    }
    /**
     * Requests the tag list with the token as a parameter and, on success, adds one button per tag
     * to all_types. Any error or non-200 code adds no buttons and leaves tags as it was, with
     * nothing shown to the user.
     */
    private fun addTags() {
        Fuel.get(Constraint.serverUrl + "/plugins/api/user/front/types/1/100", listOf("token" to getTOKEN())).responseObject(TagsRes.Deserializer()){
                request, response, result ->
            val (res, error) = result
            if (error == null && res?.code == 200) {
                // Replaces the whole list, so repeated calls do not duplicate entries in tags.
                tags = res.data.list
                for(type in res.data.list){
                    // Each button is built inside runOnUiThread because views must be created and
                    // attached on the UI thread.
                    runOnUiThread {
                        val button = Button(this)
                        button.setBackgroundResource(R.color.tag_red)
                        val marginParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT)
                        marginParams.setMargins(getDp2px(8),getDp2px(4),getDp2px(8),getDp2px(4))
                        button.setLayoutParams(marginParams)
                        // Clicking only records the id; the latest click decides which type is
                        // sent.
                        button.setOnClickListener {
                            type_id = type.id
                        }
                        button.text = type.name
                        all_types.addView(button)
                    }
                }
            }
        }
    }
    /**
     * Adds the cover row: two labels on the left and a 60dp grey thumbnail on the right. Tapping
     * the thumbnail opens the photo picker, whose result comes back with the selectCover code.
     */
    private fun addCoverView() {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        // text view layout
        val title_layout = LinearLayout(this)
        title_layout.orientation = LinearLayout.VERTICAL
        val title_textView = TextView(this)
        title_textView.text = "上传封面"
        title_textView.gravity = Gravity.LEFT
        // Leaves 108dp for the thumbnail and paddings; for example, a 1080px-wide screen at
        // density 3 gives 1080 - 324 = 756px.
        title_textView.width = this.getResources().displayMetrics.widthPixels - getDp2px(108)
        title_layout.addView(title_textView)
        title_layout.setPadding(getDp2px(8), getDp2px(8), getDp2px(8), getDp2px(8))
        title_layout.gravity = Gravity.TOP
        val sub_title_textView = TextView(this)
        sub_title_textView.text = "展示封面大小不超过800×600像素,宽高比为4:3"
        sub_title_textView.gravity = Gravity.LEFT
        sub_title_textView.setTextSize(10f)
        title_layout.addView(sub_title_textView)
        layout.addView(title_layout)
        //load image layout
        val load_cover = ImageView(this)
        load_cover.setBackgroundColor(Color.parseColor("#b5b5b5"))
        layout.addView(load_cover)
        layout.setPadding(getDp2px(8), getDp2px(8), getDp2px(8), getDp2px(8))
        // layoutParams is null until the view has a parent, so the addView above must come before
        // these size changes.
        load_cover.layoutParams.width = getDp2px(60)
        load_cover.layoutParams.height = getDp2px(60)
        load_cover.scaleType = ImageView.ScaleType.CENTER_CROP
        val all_bg_drawable = this@UserVideoCreateActivity.resources.getDrawable(R.drawable.big_solid_button_normal, null)
        all_bg_drawable.setTint(android.graphics.Color.parseColor("#f0f0f0"))
        layout.background = all_bg_drawable
        linear_layout.addView(layout)
        load_cover.isClickable = true
        load_cover.setOnClickListener {
            val intent = Intent(this, NewPhotoSelectActivity::class.java)
            intent.putExtra("Result", NewPhotoSelectActivity.Result.selectCover)
            Tools.startActivityForResult(false, this@UserVideoCreateActivity,intent)
        }
        // Kept in a field for code outside this method; it is the same view the user taps.
        cover_imageView = load_cover
    }
    /**
     * Builds a flat, borderless 28dp button. The minimum height is set to 0 and the padding
     * cleared so the fixed height is not overridden by the default button size.
     */
    private  fun getEmptyButton():Button{
        val button = Button(this)
        button.background=resources.getDrawable(R.drawable.empty_btn_bg, null)
        button.minimumHeight=0
        button.height=getDp2px(28)
        button.setPadding(0,0,0,0)
        button.setTextColor(android.graphics.Color.parseColor("#007aff"))
        return button
    }
    /**
     * Appends an editable text block with delete and add-link buttons, and registers a matching
     * Paragraphs entry that follows the typed text. Delete removes both the view and that entry.
     */
    private fun addText( ){
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val buttonRow=LinearLayout(this)
        buttonRow.orientation=LinearLayout.HORIZONTAL
        // In a right-to-left row the first child, delete, sits at the right edge, with add-link to
        // its left.
        buttonRow.layoutDirection=LinearLayout.LAYOUT_DIRECTION_RTL
        val delete_button=getEmptyButton()
        delete_button.text="删除"
        val add_link_button=getEmptyButton()
        add_link_button.text="添加链接"
        buttonRow.addView(delete_button)
        buttonRow.addView(add_link_button)
        buttonRow.setPadding(getDp2px(16),getDp2px(8),getDp2px(0),getDp2px(0))
        layout.addView(buttonRow)
        val editText=EditText(this)
        editText.hint="请在这里输入文字,形成自然段。"
        editText.setTextSize(14f)
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            editText.textCursorDrawable=null
        }
        val all_bg_drawable = this@UserVideoCreateActivity.resources.getDrawable(R.drawable.big_solid_button_normal, null)
        all_bg_drawable.setTint(android.graphics.Color.parseColor("#f0f0f0"))
        editText.background= all_bg_drawable
        editText.setTextColor(android.graphics.Color.BLACK)
        editText.maxLines=50
        editText.width=this.getResources().displayMetrics.widthPixels
        editText.height=getDp2px(110)
        editText.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        editText.textAlignment= View.TEXT_ALIGNMENT_TEXT_START
        // This later value replaces the 50 set above, so the field shows at most 5 lines.
        editText.maxLines=5
        editText.isSingleLine=false
        editText.layoutDirection= View.LAYOUT_DIRECTION_LTR
        editText.gravity=Gravity.TOP
        layout.background= all_bg_drawable
        layout.addView(editText)
        // Starting the transition before addView makes the new block fade in instead of appearing
        // at once.
        TransitionManager.beginDelayedTransition(linear_layout, Fade())
        linear_layout.addView(layout)
        // The random UUID keeps each entry unique even when two blocks hold the same text.
        val dataObj=Paragraphs(UUID.randomUUID().toString(), ParagraphsType.text,"")
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                dataObj.context=s?.toString()?:""
            }
        })
        totalParagraphs.add(dataObj)
        delete_button.setOnClickListener {
            editText.addTextChangedListener(null)
            // remove matches by data-class equality over all fields; the unique id ensures only
            // this block's entry is removed.
            totalParagraphs.remove(dataObj)
            TransitionManager.beginDelayedTransition(linear_layout, Fade())
            linear_layout.removeView(layout)
        }
        add_link_button.setOnClickListener {
            addLink(dataObj)
        }
    }

    /**
     * Shows a preview for the picked video file and makes it the one to send. Any previous preview
     * is removed first, a grey 150dp placeholder is added, and the first frame is loaded later to
     * replace it.
     */
    private fun addVideo(url:String){
        // Only one video is kept: the old preview is removed and the path cleared, then it is set
        // again below.
        if(currentVideoContainer!=null){
            currentVideoLoaclPath=""
            TransitionManager.beginDelayedTransition(linear_layout, Fade())
            linear_layout.removeView(currentVideoContainer)
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val buttonRow=LinearLayout(this)
        buttonRow.orientation=LinearLayout.HORIZONTAL
        buttonRow.layoutDirection=LinearLayout.LAYOUT_DIRECTION_RTL
        val delete_button=getEmptyButton()
        delete_button.text="删除"
        buttonRow.addView(delete_button)
        buttonRow.setPadding(getDp2px(16),getDp2px(8),getDp2px(0),getDp2px(0))
        layout.addView(buttonRow)
        val video_imageView=ImageView(this)
        video_imageView.setBackgroundColor(Color.parseColor("#b5b5b5"))
        video_imageView.minimumHeight=getDp2px(150)
        video_imageView.scaleType = ImageView.ScaleType.MATRIX
        val all_bg_drawable = this@UserVideoCreateActivity.resources.getDrawable(R.drawable.big_solid_button_normal, null)
        all_bg_drawable.setTint(android.graphics.Color.parseColor("#f0f0f0"))
        layout.background= all_bg_drawable
        layout.addView(video_imageView)
        TransitionManager.beginDelayedTransition(linear_layout, Fade())
        linear_layout.addView(layout)
        // The timer runs its task on its own background thread after 300 ms, so getVideoCover does
        // not block the UI; results go back through runOnUiThread.
        Timer("add video layout").schedule(300) {
            val cover=getVideoCover(url)
            if(cover!=null){
                this@UserVideoCreateActivity.runOnUiThread {
                    // Clearing the minimum height lets the bitmap set the view's height instead of
                    // the 150dp placeholder.
                    video_imageView.minimumHeight=0
                    video_imageView.setBackgroundColor(Color.TRANSPARENT)

                    video_imageView.setImageBitmap(cover)
                }

            }else{
                this@UserVideoCreateActivity.runOnUiThread {
                    Tools.NewToast(this@UserVideoCreateActivity,"视频加载失败。")
                }
            }
        }

        // Set right after scheduling, before the frame loads, so a video whose frame cannot be
        // read can still be sent.
        currentVideoLoaclPath=url
        currentVideoContainer=layout
        // Clears only the path, so sending asks for a video again; currentVideoContainer still
        // refers to this layout, and removing it again later has no effect because it is no longer
        // a child.
        delete_button.setOnClickListener {
            currentVideoLoaclPath=""
            TransitionManager.beginDelayedTransition(linear_layout, Fade())
            linear_layout.removeView(layout)
        }
    }
    /**
     * Dispatches on resultCode, not requestCode: the two pickers are told apart by the result
     * codes they return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println(requestCode)
        println(resultCode)
        println(data?.getStringExtra("url"))

        if (resultCode == PhoneVideoSelectActivity.Result.selectVideo){
            if (data != null) {
                // A missing extra becomes an empty string, and nothing is added for an empty url.
                var url=data.getStringExtra("url")?:""
                if(url.isNotEmpty()&&url.length>0){
                    addVideo(url)
                }
            }
        }
        if (resultCode == NewPhotoSelectActivity.Result.selectCover){
            // Only the first picked image is used as the cover; a missing or empty list does
            // nothing.
            val images= data!!.getStringArrayListExtra("images")
            if(images!=null&&images.size>0){
                uploadCover(images.first())
            }

        }
    }

    /**
     * Uploads one image as multipart form data, with the action field and the file. A
     * non-cancelable progress dialog stays up until UploadCoverHandler, which receives it, handles
     * the result.
     */
    private fun uploadCover(filepath: String, action:String="user.image.new.conver"){
        val layout=LinearLayout(this)
        val bar =ProgressBar(this)
        layout.orientation=LinearLayout.HORIZONTAL
        layout.gravity=Gravity.CENTER
        layout.addView(bar)
        layout.setPadding(0,0,0,getDp2px(16))
        val alert=AlertDialog.Builder(this)
            .setTitle("正在上传")
            .setMessage("图片正在上传，请稍后。")
            .setCancelable(false)
            .setView(layout)
            .create()
        this@UserVideoCreateActivity.runOnUiThread {
            alert.show()
        }
        // The token travels in the query string, not in a header.
        Fuel.upload(Constraint.serverUrl+"/api/common/file/user/image/upload?token=${getTOKEN()}")
            .add (InlineDataPart(action, "action"))
            .add ({
                FileDataPart(File(filepath), name = "file", contentType = "multipart/form-data")
            })
            .requestProgress(UploadVideoProgressLogger)
            // coverUrl, which checkArticleData requires, is set only on success, so a picked but
            // failed cover still blocks sending.
            .responseObject(UploadActivity.Upload.Deserializer(), UploadCoverHandler(this, alert))
    }

    /**
     * callback gets the uploaded url on success, on the UI thread; a failure shows the error toast
     * and does not call it.
     */
    private fun uploadVideo(filepath: String, action:String="file.user.new.video", callback: (filename:String?) -> Unit){
        // Same shape as uploadCover, but to the file endpoint and with the video action;
        // UploadVideoHandler gets the dialog and the callback.
        val layout=LinearLayout(this)
        val bar =ProgressBar(this)
        layout.orientation=LinearLayout.HORIZONTAL
        layout.gravity=Gravity.CENTER
        layout.addView(bar)
        layout.setPadding(0,0,0,getDp2px(16))
        val alert=AlertDialog.Builder(this)
            .setTitle("正在上传")
            .setMessage("视频正在上传，请稍后。")
            .setCancelable(false)
            .setView(layout)
            .create()
        this@UserVideoCreateActivity.runOnUiThread(UploadVideoShowRunnable(alert))
        Fuel.upload(Constraint.serverUrl+"/api/common/file/user/file/upload?token=${getTOKEN()}")
            .add (InlineDataPart(action, "action"))
            .add (UploadVideoFileDataProvider(filepath))
            .requestProgress(UploadVideoProgressLogger)
            .responseObject(UploadActivity.Upload.Deserializer(), UploadVideoHandler(this, alert, callback))
    }
    /**
     * Builds a non-cancelable dialog by default, optionally with a centered spinner, shows it on
     * the UI thread and returns it so the caller can dismiss it.
     */
    private fun showAlert(title:String="提示", message:String="", showProgressBar:Boolean=true, cancelable:Boolean=false):AlertDialog{
        val alert = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .create()
        if (showProgressBar){
            val bar =ProgressBar(this)
            val layout=LinearLayout(this)
            layout.orientation=LinearLayout.HORIZONTAL
            layout.gravity=Gravity.CENTER
            layout.addView(bar)
            layout.setPadding(0,0,0,getDp2px(16))
            alert.setView(layout)
        }

        this@UserVideoCreateActivity.runOnUiThread {
            alert.show()
        }
        return alert
    }
    /**
     * Only the code field is read; because every parameter has a default, Gson keeps code at 0
     * when the JSON lacks it, and postArticle treats that as failure.
     */
    data class SimpleData(var code:Int=0){
        class Deserializer : ResponseDeserializable<SimpleData>{
            override fun deserialize(content: String): SimpleData{
                return Gson().fromJson(content,SimpleData::class.java)
            }
        }
    }
    /**
     * Serialized by Gson into the request body; property names become JSON keys, and nested Cover
     * objects become objects in image_list.
     */
    private data class Article(val id: Int, val content:String, val sort:Int=0, val summary:String="", val title:String="", val type:Int=0, val type_id:Int, val image_list: ArrayList<Cover>)
    /**
     * Posts the article as JSON behind a progress dialog. The dialog is dismissed on every
     * outcome; success shows a toast and closes the screen, and failure only shows a toast, so the
     * form stays filled for another try.
     */
    private fun postArticle(obj:Article){

        val alert = showAlert("发送视频中","正在发送视频，请稍后。")
        Fuel.post(Constraint.serverUrl+"/plugins/api/user/new/news?token=${getTOKEN()}").jsonBody(Gson().toJson(obj)).responseObject(SimpleData.Deserializer()){
                request, response, result ->
            runOnUiThread {
                alert.dismiss()
            }
            val (res,err)=result
            println(res)
            // Success needs all three: no transport error, a parsed body and code 200.
            if (err== null && res!=null&& res.code==200){
                this@UserVideoCreateActivity.runOnUiThread {
                    Tools.NewToast(this,"发送视频成功。")
                    finish()
                }

            }else{
                this@UserVideoCreateActivity.runOnUiThread {
                    Tools.NewToast(this,"发送视频失败。")
                }
            }
        }
    }
    /**
     * Checks title, type, cover and video in that order and stops at the first one missing with a
     * toast. For example, with a title typed but type_id still 0, only "请选择视频类型" is shown and the
     * cover is not checked.
     */
    fun checkArticleData(){
        if(title.isEmpty()||title.length==0){
            Tools.NewToast(this,"请输入标题")
            return
        }
        if (type_id==0){
            Tools.NewToast(this,"请选择视频类型")
            return
        }
        if (coverUrl.isEmpty()||coverUrl.length==0){
            Tools.NewToast(this,"请选择一张封面")
            return
        }
        if (currentVideoLoaclPath.isEmpty()||currentVideoLoaclPath.length==0){
            Tools.NewToast(this,"请选择一个视频")
            return
        }

            // The video is uploaded only now, at send time. Its returned url becomes the article
            // content; a failed upload posts nothing because uploadVideo has already shown the
            // error.
            uploadVideo(currentVideoLoaclPath, callback = {
                if(null!==it){
                    // id 0 and type 1 are fixed here; the uploaded video url becomes content, and
                    // the cover goes in as the only element of image_list.
                    val obj = Article(id = 0, content = it, sort = 0, summary = "", title = title, type = 1, type_id = type_id,image_list= arrayListOf(Cover(cover_url = coverUrl, full_cover_url = coverFullUrl)))
                    this@UserVideoCreateActivity.postArticle(obj)
                    println("postArticle(obj)")
                }
            })
    }
}
