/*
 * Hosts a screen for editing a news article: a title field, a tag list fetched from the server, a
 * cover picker and a column of text and photo paragraphs that the user adds, links and deletes.
 * Each paragraph widget is paired with a Paragraphs entry in totalParagraphs, and that list, not
 * the views, is what preview and submission read. Images go through a picker activity, come back
 * in onActivityResult, and are uploaded by Fuel behind a non-cancelable progress dialog before a
 * result callback takes over. When an id arrives in the intent, the stored article is fetched
 * first, and checkArticleData requires article_obj to be set before it builds the HTML body and
 * posts it. Network replies are handled by separate handler and callback objects that receive this
 * activity.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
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
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.Activity._new.CreateArticPreviewActivity
import com.brilano.sphereviewapp.Activity._new.NewPhotoSelectActivity
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint

import java.util.UUID

class NewsEditActivity : NavigationActivity() {
    private lateinit var add_text: Button
    private lateinit var add_photo: Button
    private lateinit var preview: Button
    lateinit var linear_layout: LinearLayout
    var typeSpinner: Spinner? = null
    lateinit var titleEditText: EditText
    /**
     * Server copy of the article being edited; checkArticleData refuses to submit while it is null
     * and copies its id, sort, summary and type into the posted object.
     */
    internal var article_obj: Article? = null
    lateinit var cover_imageView: ImageView
    /**
     * Selected article type; 0 counts as "none chosen" and blocks submission in checkArticleData.
     */
    var type_id = 0
    // Plain field, so it does not clash with Activity.getTitle()
    @JvmField
    var title: String = ""
    /**
     * Cover image addresses; checkArticleData requires coverUrl to be non-empty and sends both as
     * the single entry of image_list.
     */
    var coverFullUrl: String = ""
    var coverUrl: String = ""
    internal var tags = ArrayList<Tag>()
    /**
     * The random UUID id makes each entry unequal to every other under data-class equals, so
     * totalParagraphs.remove(dataObj) drops exactly this entry even when two paragraphs hold the
     * same text and link. For a Text entry context is the typed text; for a Photo entry it is the
     * image address used as the img src.
     */
    data class Paragraphs(var id: String,
                          var type: Int = ParagraphsType.Empty,
                          var context: String,
                          var link: String = "")
    object ParagraphsType{
        val Empty = 0
        val Text = 1
        val Photo = 2
    }
    /**
     * Ordered model of the body; insertion order equals screen order because every add appends
     * both here and to linear_layout.
     */
    private var totalParagraphs: ArrayList<Paragraphs> = ArrayList<Paragraphs>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_artic_activity)
        initUI()
        // -1 is the "no id" sentinel, so no fetch is made and article_obj is left as it is.
        val id = intent.getIntExtra("id",-1)
        if (id != -1) {
            loadArticleData(id)
        }
    }
    /**
     * Envelope of the article fetch; data is nullable so a reply without an article still parses.
     */
    internal data class ArticleRes(val code: Int, val data: Article?, val msg: String){
        class Deserializer : ResponseDeserializable<ArticleRes> {
            override fun deserialize(content: String): ArticleRes? =
                    Gson().fromJson(content, ArticleRes::class.java)
        }
    }
    internal data class Article(val id: Int,val content: String, val sort:Int = 0,val summary: String = "",val title: String = "",val type:Int = 0,val type_id: Int, val image_list: ArrayList<Cover>){
        class Deserializer : ResponseDeserializable<Article> {
            override fun deserialize(content: String): Article? =
                    Gson().fromJson(content, Article::class.java)
        }
    }
    internal data class Cover(val cover_url: String, val full_cover_url: String){
        class Deserializer : ResponseDeserializable<Cover> {
            override fun deserialize(content: String): Cover? =
                    Gson().fromJson(content, Cover::class.java)
        }
    }
    private fun loadArticleData(id: Int) {
        // The reply is parsed into ArticleRes and passed to LoadArticleDataHandler, which holds
        // this activity.
        Fuel.get("${Constraint.serverUrl}/plugins/api/user/front/news/$id")
            .responseObject(ArticleRes.Deserializer(), LoadArticleDataHandler(this))
    }
    private fun initUI(){
        // Translucent status flag only when hasKitKat() is true and hasLollipop() is false; the
        // Lollipop branch instead draws behind a transparent status bar.
        if ((hasKitKat() && !hasLollipop())) { //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(
                (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION))

            val decorView = window.decorView
            val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This replaces the whole flag set from the Lollipop branch, so LAYOUT_STABLE is
            // dropped and LIGHT_STATUS_BAR is added, giving dark status icons over the transparent
            // bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        // Init Main Views

        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))//设置背景颜色
        titleBar.setLeftTextColor(Color.WHITE)//设置左边文字颜色
        titleBar.setTitleColor(Color.BLACK)//设置中间文字颜色
        titleBar.setActionTextColor(Color.parseColor("#007aff"))//设置右边文字颜色
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回")
        titleBar.setTitle("新建文章")
        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener(View.OnClickListener { finish() })
        titleBar.addAction(SendActionListener("发送",this))
        val constraintSet = ConstraintSet()
        val view = findViewById<ConstraintLayout>(R.id.view)
        // ConstraintSet.clone throws if any child of the ConstraintLayout lacks an id, so ids are
        // generated first.
        for (child in view.getChildren()) {
            if (child.id == View.NO_ID)
                child.id = View.generateViewId()
        }
        constraintSet.clone(view)
        // Because the window is laid out fullscreen, the title bar is pinned to the parent top
        // with a margin of getNativeBarHeight() to sit below the status bar.
        constraintSet.connect(titleBar.id,ConstraintSet.TOP, ConstraintSet.PARENT_ID,ConstraintSet.TOP, getNativeBarHeight())
        constraintSet.applyTo(view)
        linear_layout = findViewById(R.id.linear_layout)
        add_text = findViewById(R.id.add_text)
        add_photo = findViewById(R.id.add_photo)
        preview = findViewById(R.id.preview)

        add_text.setOnClickListener {
            addText("")
        }
        add_photo.setOnClickListener {
            // The picker is told which result to return; onActivityResult dispatches on that value
            // to uploadPhoto rather than uploadCover.
            val intent = Intent(this, NewPhotoSelectActivity::class.java)
            intent.putExtra("Result", NewPhotoSelectActivity.Result.selectPhoto)
            Tools.startActivityForResult(false, this, intent)
        }
        preview.setOnClickListener {
            // With the root font-size at 100px, 1rem is 100px, so body text of .12rem renders at
            // 12px, line-height .3rem at 30px and side padding .3rem at 30px.
            var htmlString = """
 <html style="font-size: 100px;">

<head>
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <meta name="viewport" content="viewport-fit=cover">
        <meta name="viewport"
                content="width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no">
        <style>
                html {
                        overflow-x: hidden;
                        height: 100%;
                        background-color: #fff;
                        color: #000;
                        display: block;
                }
                body {
                        font-family: Arial, Microsoft Yahei, Helvetica Neue, Helvetica, sans-serif;
                        color: #333;
                        font-size: .12rem;
                        line-height: 1;
                        -webkit-text-size-adjust: none;
                        margin: 0;
                        padding: 0;
                        display: block;
                }
                #app {
                        position: relative;
                        width: 100vw;
                        padding: 0;
                        height: 100%;
                }
                .my-newsdetail {
                        padding: 10px 0.3rem 0.6rem;
                        position: relative;
                        background-color: #fff;
                }

                .contentarticle {
                
                        color: #333;
                        font-size: .12rem;
                        line-height: .3rem;
                }
                p {
                        display: block;
                        margin-block-start: 1em;
                        margin-block-end: 1em;
                        margin-inline-start: 0px;
                        margin-inline-end: 0px;
                }
        </style>
</head>

<body>
        <div id="app">
                <div class="my-newsdetail">
                        <div class="contentarticle">
            """
            // Only Text and Photo entries produce markup; an Empty entry adds nothing.
            // TextUtils.htmlEncode escapes <, >, &, ' and ", so text "a<b" with link "x" yields <a
            // href="x"><p>a&lt;b</p></a>.
            for (paragraph in totalParagraphs) {
                when (paragraph.type) {
                    ParagraphsType.Text -> {
                        if(paragraph.link.isNotEmpty()){
                            htmlString += "<a href=\"${TextUtils.htmlEncode(paragraph.link)}\"><p>${TextUtils.htmlEncode(paragraph.context)}</p></a>"
                        }else{
                            htmlString += "<p>${TextUtils.htmlEncode(paragraph.context)}</p>"
                        }
                    }
                    ParagraphsType.Photo -> {
                        if(paragraph.link.isNotEmpty()){
                            htmlString += """
                                <a href="${TextUtils.htmlEncode(paragraph.link)}">
                            <p><img src="${TextUtils.htmlEncode(paragraph.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                            </a>
                        """
                        }else{
                            htmlString += """
                            <p><img src="${TextUtils.htmlEncode(paragraph.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                        """
                        }
                    }
                }
            }
            htmlString += """
                 </div>
             </div>
        </div>
    </body>
</html>      
            """
            // The full page goes to CreateArticPreviewActivity as the "htmlString" extra; the same
            // paragraph markup, without this wrapper, is rebuilt in checkArticleData for sending.
            val intent = Intent(this, CreateArticPreviewActivity::class.java)
            intent.putExtra("htmlString",htmlString)
            Tools.startActivityForResult(false, this, intent)
        }
        // A transparent 8dp ShapeDrawable shown between children acts as an 8dp gap between every
        // pair of rows in linear_layout.
        linear_layout.dividerPadding = 5
        linear_layout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val drawable = ShapeDrawable()
        drawable.intrinsicWidth = getDp2px(8)
        drawable.intrinsicHeight = getDp2px(8)
        drawable.alpha = 0
        linear_layout.dividerDrawable = drawable
        linear_layout.setPadding(getDp2px(8), getDp2px(8), getDp2px(8), getDp2px(8))
        // These run once per creation; the title and cover rows are added at once, while the tags
        // arrive through an asynchronous request.
        addTitleView()
        addTags()
        addCoverView()

    }
    /**
     * Edits the link of one paragraph in a dialog; the typed value reaches dataObj only through
     * AddLinkPositiveListener when the positive button is pressed.
     */
    private fun addLink(dataObj: Paragraphs){
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        val ed = EditText(this)
        ed.hint = "请输入链接地址"
        val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null);
        drawable.setTint(Color.parseColor("#f0f0f0"))
        ed.setPadding(getDp2px(8), getDp2px(8), getDp2px(8), getDp2px(8))
        ed.minHeight = getDp2px(45)
        ed.background = drawable
        ed.setTextColor(Color.BLACK)
        ed.isSingleLine = true

        linearLayout.addView(ed)
        linearLayout.minimumHeight = getDp2px(45)
        ed.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp2px(45))

        val warning = TextView(this)
        warning.text = "* 超链接将被添加在这个自然段。"
        warning.gravity = Gravity.LEFT
        warning.textSize = 12F
        warning.setTextColor(Color.BLACK)
        warning.setPadding(0,getDp2px(8),0,0)

        linearLayout.addView(warning)

        // An existing link is prefilled so the dialog can change it as well as add one.
        if (dataObj.link.isNotEmpty()) {
            ed.setText(dataObj.link, TextView.BufferType.EDITABLE)
        }
        linearLayout.setPadding(getDp2px(16), getDp2px(6), getDp2px(16), getDp2px(0))
        // Not cancelable, so the dialog closes only through its two buttons; cancel leaves dataObj
        // untouched.
        val dialog = AlertDialog.Builder(this)
            .setTitle("添加超链接")
            .setPositiveButton("添加",AddLinkPositiveListener(ed,dataObj))
            .setNegativeButton("取消",null)
            .setCancelable(false)
            .create()
        dialog.setView(
            linearLayout
        )
        // Shown through runOnUiThread so the call works from any thread.
        runOnUiThread(ShowAlertRunnable(dialog))
    }
    private fun addTitleView(){
            val newTitleView = LinearLayout(this)
            val ed = EditText(this)
            ed.hint = "请在这里输入文章标题"
            val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null);
            drawable.setTint(Color.parseColor("#f0f0f0"))
            ed.setPadding(getDp2px(8), getDp2px(8), getDp2px(8), getDp2px(8))
            ed.background = drawable
            ed.setTextColor(Color.BLACK)
            ed.isSingleLine = true

            newTitleView.addView(ed)
            // The same tinted drawable instance is used both as the EditText background and as the
            // row background.
            newTitleView.background = drawable
            newTitleView.minimumHeight = getDp2px(45)
            ed.width = resources.displayMetrics.widthPixels
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // On API 29+ a null cursor drawable makes the cursor draw in the text colour.
                ed.textCursorDrawable = null
            }

        newTitleView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        ed.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Keeps the title field in step with every edit; checkArticleData reads this field,
            // not the EditText.
            override fun afterTextChanged(s: Editable?) {
                title = s?.toString() ?: ""
            }
        })
        linear_layout.addView(newTitleView)
        titleEditText = ed
    }
    private fun addTags(){
        // The token is sent as a query parameter; the path asks for page 1 with 100 types.
        val parameters = listOf("token" to getTOKEN())
        Fuel.get("${Constraint.serverUrl}/plugins/api/user/front/types/1/100",parameters)
            .responseObject(TagsRes.Deserializer(),NewsTagsResponseHandler(this,NewsTagsCallback(this)))
    }
    internal data class TagsRes(val code: Int, val data: TagsData){
        class Deserializer : ResponseDeserializable<TagsRes> {
            override fun deserialize(content: String): TagsRes? =
                    Gson().fromJson(content, TagsRes::class.java)
        }
    }
    internal data class TagsData(val count: Int, val list: ArrayList<Tag>){
        class Deserializer : ResponseDeserializable<TagsData> {
            override fun deserialize(content: String): TagsData? =
                    Gson().fromJson(content, TagsData::class.java)
        }
    }
    internal data class Tag(val id: Int,val name: String,val sort: Int){
        class Deserializer : ResponseDeserializable<Tag> {
            override fun deserialize(content: String): Tag? =
                    Gson().fromJson(content, Tag::class.java)
        }
    }

    private fun addCoverView(){
        val coverRow = LinearLayout(this)
        coverRow.orientation = LinearLayout.HORIZONTAL

        val textViewLinearLayout = LinearLayout(this)
        textViewLinearLayout.orientation = LinearLayout.VERTICAL

        val textView = TextView(this)
        textView.text = "上传封面"
        textView.gravity = Gravity.LEFT
        // Width leaves room beside the text for the 60dp image and the row and column paddings; on
        // a 1080px screen at density 3 this is 1080 - 324 = 756px.
        textView.width = resources.displayMetrics.widthPixels - getDp2px(108)
        textViewLinearLayout.addView(textView)
        textViewLinearLayout.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))
        textViewLinearLayout.gravity = Gravity.TOP

        val hint = TextView(this)
        hint.text = "展示封面大小不超过800×600像素,宽高比为4:3"
        hint.gravity = Gravity.LEFT
        hint.textSize = 10F
        textViewLinearLayout.addView(hint)

        coverRow.addView(textViewLinearLayout)

        val imageView = ImageView(this)
        imageView.setBackgroundColor(Color.parseColor("#b5b5b5"))
        // addView gives the ImageView default LinearLayout params; the width and height edits
        // below depend on those params existing, so they must follow this call.
        coverRow.addView(imageView)
        coverRow.setPadding(getDp2px(8),getDp2px(8),getDp2px(8),getDp2px(8))

        imageView.layoutParams.width = getDp2px(60)
        imageView.layoutParams.height = getDp2px(60)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null);
        drawable.setTint(Color.parseColor("#f0f0f0"))
        coverRow.background = drawable

        linear_layout.addView(
                coverRow
            )

        imageView.isClickable = true
        // Tapping the cover opens the picker in cover mode, which leads to uploadCover through
        // onActivityResult.
        imageView.setOnClickListener {
            val intent = Intent(this, NewPhotoSelectActivity::class.java)
            intent.putExtra("Result", NewPhotoSelectActivity.Result.selectCover)
            Tools.startActivityForResult(false, this, intent)
        }
        // Kept so later code can show the uploaded cover in this view.
        cover_imageView = imageView
    }
    /**
     * Builds the flat link-style buttons of each paragraph row; the minimum height is cleared so
     * the fixed 28dp height can apply.
     */
    private fun getEmptyButton(): Button {
        val button = Button(this)
        button.background = resources.getDrawable(R.drawable.empty_btn_bg, null)
        button.minimumHeight = 0
        button.height = getDp2px(28)
        button.setPadding(0, 0, 0, 0)
        button.setTextColor(Color.parseColor("#007aff"))
        return button
    }
    /**
     * Appends a text paragraph row and its model entry; str fills the field and the model, url
     * becomes the starting link.
     */
    internal fun addText(str: String, url: String = ""){
            val ll = LinearLayout(
                this
            )
            ll.orientation = LinearLayout.VERTICAL

            val buttonview = LinearLayout(
                this
            )
            buttonview.orientation = LinearLayout.HORIZONTAL
            // Right-to-left layout puts the first added button, delete, at the right edge with
            // add_link to its left.
            buttonview.layoutDirection = View.LAYOUT_DIRECTION_RTL
            val delete = getEmptyButton()
            delete.text = "删除"
            val add_link = getEmptyButton()
            add_link.text = "添加链接"

            buttonview.addView(delete)
            buttonview.addView(add_link)

        buttonview.setPadding(getDp2px(16),getDp2px(8),getDp2px(0),getDp2px(0))
            ll.addView(buttonview)

            val ed = EditText(this)
            ed.hint = "请在这里输入文字,形成自然段。"
            ed.textSize = 14F
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                ed.textCursorDrawable = null
            }
            val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null);
            drawable.setTint(Color.parseColor("#f0f0f0"))
            ed.background = drawable
            ed.setTextColor(Color.BLACK)
            ed.maxLines = 50

            ed.width = resources.displayMetrics.widthPixels
            ed.height = getDp2px(110)
            ed.setPadding(getDp2px(8), getDp2px(8), getDp2px(8), getDp2px(8))

            ed.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            // The earlier value of 50 is overwritten here, so 5 is the one in effect.
            ed.maxLines = 5
            ed.isSingleLine = false

            // Restores left-to-right for the text itself.
            ed.layoutDirection = View.LAYOUT_DIRECTION_LTR
            ed.gravity = Gravity.TOP

            ed.setText(str, TextView.BufferType.EDITABLE)
            ll.background = drawable
            ll.addView(ed)
            // Starts a fade so the new row appears animated instead of popping in.
            TransitionManager.beginDelayedTransition(linear_layout, Fade())
            linear_layout.addView(
                ll
            )
            val id = UUID.randomUUID().toString()
            val dataObj = Paragraphs(id,ParagraphsType.Text,str,url)
        // TextChangeListener receives both the model entry and the EditText, tying later typing to
        // this entry.
        ed.addTextChangedListener(TextChangeListener(dataObj,ed))
            totalParagraphs.add(dataObj)
            // Deleting removes the model entry and the row together, so preview and submission no
            // longer include it.
            delete.setOnClickListener {
                ed.addTextChangedListener(null)
                totalParagraphs.remove(dataObj)
                TransitionManager.beginDelayedTransition(linear_layout, Fade())
                linear_layout.removeView(ll)
            }
            add_link.setOnClickListener {
                addLink(dataObj)
            }

        }

        /**
         * Appends a photo paragraph; url is both the image Glide loads and the context used as img
         * src, while dataUrl becomes the starting link.
         */
        internal fun addPhoto(url: String,dataUrl: String = ""){
            val ll = LinearLayout(
                this
            )
            ll.orientation = LinearLayout.VERTICAL

            val buttonview = LinearLayout(
                this
            )
            buttonview.orientation = LinearLayout.HORIZONTAL
            buttonview.layoutDirection = View.LAYOUT_DIRECTION_RTL
            val delete = getEmptyButton()
            delete.text = "删除"
            val add_link = getEmptyButton()
            add_link.text = "添加链接"

            buttonview.addView(delete)
            buttonview.addView(add_link)

            buttonview.setPadding(getDp2px(16),getDp2px(8),getDp2px(0),getDp2px(0))

            ll.addView(buttonview)

            val imageView = ImageView(this)
            imageView.setBackgroundColor(Color.parseColor("#b5b5b5"))
            // Keeps a 150dp placeholder height while Glide is still loading.
            imageView.minimumHeight = getDp2px(150)
            imageView.scaleType = ImageView.ScaleType.MATRIX

            val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null);
            drawable.setTint(Color.parseColor("#f0f0f0"))
            ll.background = drawable
            ll.addView(
                imageView
            )

            TransitionManager.beginDelayedTransition(linear_layout, Fade())

            linear_layout.addView(
                ll
            )

            Glide.with(this).load(
                url
            )
                .into(imageView)
            val id = UUID.randomUUID().toString()
            val dataObj = Paragraphs(id,ParagraphsType.Photo,url,dataUrl)
            totalParagraphs.add(dataObj)
            // Removes the entry and its row together, as for text paragraphs.
            delete.setOnClickListener {
                totalParagraphs.remove(dataObj)
                TransitionManager.beginDelayedTransition(linear_layout, Fade())
                linear_layout.removeView(ll)
            }
            add_link.setOnClickListener {
                addLink(dataObj)
            }

        }

        /**
         * Dispatches on resultCode, which the picker sets to selectPhoto or selectCover; data is
         * asserted non-null, so a matching result must carry an Intent.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if(resultCode == NewPhotoSelectActivity.Result.selectPhoto){
                val images = data!!.getStringArrayListExtra("images");
                // Only the first path is uploaded; an empty or missing list does nothing.
                if (images != null && images.size > 0) {
                    uploadPhoto(images.first())
                }
            }
            if(resultCode == NewPhotoSelectActivity.Result.selectCover){
                val images = data!!.getStringArrayListExtra("images");
                if (images != null && images.size > 0) {
                    uploadCover(images.first())
                }
            }
        }
        /**
         * Uploads the chosen cover as a multipart request whose "action" field marks it as a
         * cover; the token goes in the query string.
         */
        private fun uploadCover(filepath: String, action: String = "user.image.new.conver") {
            val progressBar = ProgressBar(
                this
            )
            val rl = LinearLayout(
                this
            )
            rl.orientation = LinearLayout.HORIZONTAL
            rl.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            rl.addView(
                progressBar
            )
            rl.setPadding(0, 0, 0, getDp2px(16))
            // Not cancelable, so the dialog stays until code dismisses it; it is handed to
            // CoverUploadCallback for that.
            val alert =
                AlertDialog.Builder(
                    this
                )
                    .setTitle("正在上传")
                    .setMessage("图片正在上传，请稍后。")
                    .setCancelable(false)
                    .setView(rl)
                    .create()
            runOnUiThread(ShowAlertRunnable(alert))
            Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${getTOKEN()}")
                .add(InlineDataPart(action, name = "action"))
                .add(CoverFileDataPart(filepath))
                .requestProgress(CoverUploadProgress).responseObject(UploadActivity.Upload.Deserializer(), CoverUploadCallback(this,alert))

        }
        /**
         * Same flow as uploadCover, except for the "action" value and the progress listener, show
         * runnable and callback used, so the result is routed to photo handling.
         */
        private fun uploadPhoto(filepath: String, action: String = "user.image.new.richeditor") {
            val progressBar = ProgressBar(
                this
            )
            val rl = LinearLayout(
                this
            )
            rl.orientation = LinearLayout.HORIZONTAL
            rl.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            rl.addView(
                progressBar
            )
            rl.setPadding(0, 0, 0, getDp2px(16))
            val alert =
                AlertDialog.Builder(
                    this
                )
                    .setTitle("正在上传")
                    .setMessage("图片正在上传，请稍后。")
                    .setCancelable(false)
                    .setView(rl)
                    .create()
            runOnUiThread(PhotoUploadShowAlert(alert))
            Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${getTOKEN()}")
                .add(InlineDataPart(action, name = "action"))
                .add(PhotoFileDataPart(filepath))
                .requestProgress(PhotoUploadProgress).responseObject(UploadActivity.Upload.Deserializer(), PhotoUploadCallback(this,alert))

        }
    /**
     * Builds and shows a dialog and returns it so the caller can dismiss it once the work ends; by
     * default it shows a spinner and cannot be cancelled.
     */
    private fun showAlert(title: String = "提示", message: String = "", showProgressBar: Boolean = true, cancelable: Boolean = false): AlertDialog {
        val alertBuilder = AlertDialog.Builder(
            this
        )
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
        val alert = alertBuilder.create()
        if(showProgressBar){
            val progressBar = ProgressBar(
                this
            )
            val rl = LinearLayout(
                this
            )
            rl.orientation = LinearLayout.HORIZONTAL
            rl.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            rl.addView(
                progressBar
            )
            rl.setPadding(0, 0, 0, getDp2px(16))
            // setView after create() still takes effect, since the dialog has not been shown yet.
            alert.setView(rl)
        }
        runOnUiThread(ShowAlertRunnable(alert))
        return alert
    }
    /**
     * Only the status code of the post reply is parsed; the default of 0 lets Gson leave it at 0
     * when the field is absent.
     */
    internal data class SimpleData(var code: Int = 0){
        class Deserializer : ResponseDeserializable<SimpleData> {
            override fun deserialize(content: String): SimpleData =
                    Gson().fromJson(content, SimpleData::class.java)
        }
    }
    /**
     * Serialises the whole Article to JSON as the request body; the progress dialog goes to
     * NewsPostArticleResponseHandler, which holds this activity.
     */
    private fun postArticle(post_obj: Article){
        val alert = showAlert("发送文章中","正在发送文章，请稍后。")
        val postArticleRequest = Fuel.post("${Constraint.serverUrl}/plugins/api/user/new/news?token=${getTOKEN()}")
        val json = Gson().toJson(post_obj)
        postArticleRequest.jsonBody(json).responseObject(SimpleData.Deserializer(), NewsPostArticleResponseHandler(this,alert))
    }

    /**
     * Checks in a fixed order (loaded article, title, type, cover, paragraphs) and stops at the
     * first failure with a toast; only when all pass does it build the body and post.
     */
    internal fun checkArticleData(){
        if (article_obj == null) {
            Tools.NewToast(
                this,
                "数据错误"
            )
            return
        }else{
            if (title.isEmpty()) {
                Tools.NewToast(
                    this,
                    "请输入标题"
                )
                return
            }else if(type_id == 0) {
                Tools.NewToast(
                    this,
                    "请选择文章类型"
                )
            }else if(coverUrl.isEmpty()){
                Tools.NewToast(
                    this,
                    "请选择一张封面"
                )
            }else{
                var totalHtmlString = ""
                // An empty list stops submission, but a list of empty paragraphs passes and yields
                // empty <p></p> elements.
                if (totalParagraphs.isEmpty()) {
                    Tools.NewToast(
                        this,
                        "请输入一些文字或者图片"
                    )
                    return
                }else{
                    // Builds the same paragraph markup as the preview, without the page wrapper,
                    // so the server receives only the body fragment.
                    totalParagraphs.forEach { paragraph ->
                        if (paragraph.type == ParagraphsType.Text) {
                            if(paragraph.link.isNotEmpty()){
                                totalHtmlString += "<a href=\"${TextUtils.htmlEncode(paragraph.link)}\"><p>${TextUtils.htmlEncode(paragraph.context)}</p></a>"
                            }else{
                                totalHtmlString += "<p>${TextUtils.htmlEncode(paragraph.context)}</p>"
                            }
                        } else if (paragraph.type == ParagraphsType.Photo) {
                            if(paragraph.link.isNotEmpty()){
                                totalHtmlString += """
                                <a href="${TextUtils.htmlEncode(paragraph.link)}">
                            <p><img src="${TextUtils.htmlEncode(paragraph.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                            </a>
                        """
                            }else{
                                totalHtmlString += """
                            <p><img src="${TextUtils.htmlEncode(paragraph.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                        """
                            }
                        }
                    }
                }
                // Exactly one cover is sent, pairing coverUrl with coverFullUrl.
                val coverList = ArrayList<Cover>()
                coverList.add(Cover(coverUrl,coverFullUrl))
                // id, sort, summary and type come from the loaded article, while content, title,
                // type_id and image_list come from this screen's state.
                val post_article = Article(article_obj!!.id,totalHtmlString,article_obj!!.sort,article_obj!!.summary,title,article_obj!!.type,type_id,coverList)
                postArticle(post_article)
            }
        }
    }
}
