/*
 * Builds an article editor screen with a title field, a cover picker and a growing list of text
 * and photo paragraphs, all stacked in linear_layout and started by a request for the tag list.
 * Edits are mirrored as they happen into the shared fields title and totalParagraphs by text
 * watchers and dialog buttons, so no reading back from views is needed. Photo and cover choices
 * come back through onActivityResult and are uploaded as Fuel multipart requests while a
 * non-cancelable progress dialog is shown. Preview and checkArticleData both render
 * totalParagraphs to HTML in list order; checkArticleData first validates title, type_id, coverUrl
 * and the paragraphs, then posts an Article as JSON. PostArticleHandler turns the reply code into
 * a message and dismisses the dialog two seconds later on the main thread.
 */
package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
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
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.Activity.manager.edit.CoverFileDataPart
import com.brilano.sphereviewapp.Activity.manager.edit.CoverUploadProgress
import com.brilano.sphereviewapp.Activity.manager.edit.PhotoFileDataPart
import com.brilano.sphereviewapp.Activity.manager.edit.PhotoUploadProgress
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint

import java.util.UUID

class CreateArticActivity : NavigationActivity() {
	/**
	 * Kept in sync with the title EditText by the watcher in addTitleView; checkArticleData
	 * refuses to post while it is empty.
	 */
	private var title = ""
	/**
	 * 0 means no type has been chosen, and checkArticleData stops with a toast in that case;
	 * internal, so it can be assigned from outside this class.
	 */
	internal var type_id = 0
	/**
	 * Sent as full_cover_url of the single Cover entry; only coverUrl is checked for emptiness
	 * before posting.
	 */
	internal var coverFullUrl = ""
	internal var coverUrl = ""


	/**
	 * Holds every editor row; lateinit and assigned in initUI, so addTitleView, addCoverView,
	 * addText and addPhoto must only run after that.
	 */
	internal lateinit var linear_layout: LinearLayout

	/**
	 * Lateinit until addCoverView stores the thumbnail here, so it stays reachable after that
	 * method returns.
	 */
	internal lateinit var cover_imageView: ImageView
	/**
	 * Bound to the main looper, so runnables posted from the worker threads in PostArticleHandler
	 * run on the UI thread, where dismissing a dialog is allowed.
	 */
	internal val mHandler = Handler(Looper.getMainLooper())
	/**
	 * Tag, TagsData and TagsRes mirror the tag reply as nested JSON {code, data:{count, list:[{id,
	 * name, sort}]}}; Gson fills them by field name and each Deserializer lets Fuel's
	 * responseObject parse the body.
	 */
	internal data class Tag(val id:Int, val name:String, val sort:Int){
		class Deserializer : ResponseDeserializable<Tag> {
			override fun deserialize(content: String) = Gson().fromJson(content, Tag::class.java)
		}
	}
	internal data class TagsData(val count:Int, val list:ArrayList<Tag>){
		class Deserializer : ResponseDeserializable<TagsData> {
			override fun deserialize(content: String) = Gson().fromJson(content, TagsData::class.java)
		}
	}
	internal data class TagsRes(val code:Int, val data:TagsData){
		class Deserializer : ResponseDeserializable<TagsRes> {
			override fun deserialize(content: String) = Gson().fromJson(content, TagsRes::class.java)
		}
	}
	/**
	 * Starts empty; internal, so it can be filled from outside this class.
	 */
	internal var tags:ArrayList<Tag> = ArrayList()

	/**
	 * Plain Int constants rather than an enum so they can be stored in Paragraphs.type and matched
	 * in when branches; Empty matches no branch, so an Empty paragraph renders no HTML.
	 */
	@Suppress("EnumEntryName")
	object ParagraphsType{
		val Empty = 0
		val Text = 1
		val Photo = 2
	}
	/**
	 * context holds the typed text for Text and the image URL for Photo; an empty link means no
	 * anchor. Fields are var because watchers and the link dialog change the same object in place,
	 * which is how totalParagraphs sees edits.
	 */
	data class Paragraphs(var id:String, var type:Int = ParagraphsType.Empty, var context:String, var link:String = "")
	/**
	 * Order of this list is the order rows were added and therefore the order of the rendered
	 * HTML. Each entry has a fresh UUID id, so data-class equality never matches two rows and
	 * remove takes out exactly the clicked one.
	 */
	private var totalParagraphs = ArrayList<Paragraphs>()
	/**
	 * Gson serializes these by field name, so cover_url, full_cover_url, type_id and image_list
	 * are the JSON keys sent.
	 */
	internal data class Cover(val cover_url:String, val full_cover_url:String)
	internal data class Article(val id:Int, val content:String, val sort:Int = 0, val summary:String = "",
							  val title:String = "", val type:Int = 0, val type_id:Int, val image_list:ArrayList<Cover>)
	/**
	 * Only code is read from the post reply. Every parameter has a default, so a no-arg
	 * constructor exists; when the reply lacks code it stays 0 and success shows the server-error
	 * message.
	 */
	@Suppress("ArrayInDataClass")
	data class SimpleData(var code:Int = 0){
		class Deserializer : ResponseDeserializable<SimpleData> {
			override fun deserialize(content: String): SimpleData = Gson().fromJson(content, SimpleData::class.java)
		}
	}
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The layout must be set before initUI, since initUI looks views up by id.
		setContentView(R.layout.create_artic_activity)
		initUI()
	}
	private fun initUI(){
		// Before Lollipop a translucent status bar is requested; from Lollipop on the content is
		// laid out under a transparent status bar instead.
		if (hasKitKat() && !hasLollipop()) {
			//透明状态栏
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		} else if(hasLollipop()) {
			//清除状态栏透明
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
			//设置颜色
			val decorView = window.decorView
			val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			decorView.systemUiVisibility = option
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = Color.TRANSPARENT
		}

		// This assignment replaces the flags set above, so from M on the visibility is
		// layout-fullscreen plus light status bar, which draws dark status icons.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		}

		val title_bar = findViewById<TitleBar>(R.id.title_bar)
		title_bar.setBackgroundColor(Color.parseColor("#0064b4ff"))
		title_bar.setLeftTextColor(Color.WHITE)
		title_bar.setTitleColor(Color.BLACK)
		title_bar.setActionTextColor(Color.parseColor("#007aff"))
		title_bar.setLeftImageResource(R.drawable.back_icon_blue)
		title_bar.setLeftText("返回")
		title_bar.setTitle("新建文章")
		title_bar.setDividerColor(Color.GRAY)
		title_bar.setLeftClickListener {
			finish()
		}
		// The send button in the title bar is a SendAction holding this activity.
		title_bar.addAction(SendAction("发送", this))
		// 重新布局,加入statebar
		val cl = ConstraintSet()
		val view  = findViewById<ConstraintLayout>(R.id.view)
		// ConstraintSet.clone needs an id on every child, so children without one get a generated
		// id first.
		for (item in view.children){
			if(item.id == View.NO_ID){
				item.id = View.generateViewId()
			}
		}
		cl.clone(view)
		// Because content now draws under the status bar, the title bar is pinned to the parent
		// top with a margin of nativeBarHeight to keep it below that bar.
		cl.connect(title_bar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, nativeBarHeight)
		cl.applyTo(view)

		linear_layout = findViewById(R.id.linear_layout)
		add_text = findViewById(R.id.add_text)
		add_photo = findViewById(R.id.add_photo)
		preview = findViewById(R.id.preview)
		add_text.setOnClickListener() {
			addText()
		}
		// The "Result" extra tells the picker which flow this is; onActivityResult later compares
		// resultCode, not requestCode, against selectPhoto and selectCover.
		add_photo.setOnClickListener {
			val intent = Intent(this, NewPhotoSelectActivity::class.java)
			intent.putExtra("Result", NewPhotoSelectActivity.selectPhoto)
			Tools.startActivityForResult(false, this@CreateArticActivity, intent)
		}
		preview.setOnClickListener {
			// Wraps the paragraph HTML in a full page. html font-size is 100px, so .12rem is 12px
			// and .3rem line height is 30px.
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
			// Same rendering as checkArticleData. Text and links go through TextUtils.htmlEncode,
			// so context "a<b" becomes <p>a&lt;b</p>; a non-empty link wraps the paragraph in an
			// anchor.
			for(i in totalParagraphs){
				when(i.type){
					ParagraphsType.Text -> {
						if(i.link.isNotEmpty()){
							htmlString += "<a href=\"${TextUtils.htmlEncode(i.link)}\"><p>${TextUtils.htmlEncode(i.context)}</p></a>"
						}else{
							htmlString += "<p>${TextUtils.htmlEncode(i.context)}</p>"
						}
					}
					ParagraphsType.Photo ->{
						if(i.link.isNotEmpty()){
							htmlString += """
                                <a href="${TextUtils.htmlEncode(i.link)}">
                            <p><img src="${TextUtils.htmlEncode(i.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                            </a>
                        """

						}else{
							htmlString +="""
                            <p><img src="${TextUtils.htmlEncode(i.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                        """
						}
					}
				}
			}
			htmlString +="""
                 </div>
             </div>
        </div>
    </body>
</html>      
            """
			// The finished page travels to the preview activity as the "htmlString" extra.
			val intent = Intent(this, CreateArticPreviewActivity::class.java)
			intent.putExtra("htmlString", htmlString)
			Tools.startActivityForResult(false, this@CreateArticActivity, intent)
		}
		// The divider is an 8dp ShapeDrawable with alpha 0, so it only adds invisible spacing
		// between rows.
		linear_layout.dividerPadding = 5
		linear_layout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE;
		val drawable = ShapeDrawable()
		drawable.intrinsicWidth = 8.dp2px
		drawable.intrinsicHeight = 8.dp2px
		drawable.alpha = 0;
		linear_layout.dividerDrawable = drawable
		linear_layout.setPadding(8.dp2px,8.dp2px,8.dp2px,8.dp2px)
		// Title and cover rows are added synchronously in this order; addTags only starts a
		// network request.
		addTitleView()
		addTags()
		addCoverView()
	}
	private lateinit var add_text: Button
	private lateinit var add_photo: Button
	private lateinit var preview: Button
	/**
	 * Shows a dialog prefilled with the paragraph's current link. Pressing add writes the field
	 * text straight into paragraph.link, so submitting an empty field removes the anchor; cancel
	 * leaves the link unchanged. Back and outside taps do not close it.
	 */
	private fun addLink(paragraph: Paragraphs){
		val ctx = this@CreateArticActivity
		val layout = LinearLayout(ctx)
		layout.orientation = LinearLayout.VERTICAL
		val edittext = EditText(ctx)
		edittext.hint = "请输入链接地址"
		val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null)
		drawable.setTint(Color.parseColor("#f0f0f0"))
		edittext.setPadding(8.dp2px,8.dp2px,8.dp2px,8.dp2px)
		edittext.minHeight = 45.dp2px
		edittext.background = drawable
		edittext.setTextColor(Color.BLACK)
		edittext.isSingleLine = true
		layout.addView(edittext)
		layout.minimumHeight = 45.dp2px
		edittext.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 45.dp2px)
		val textView = TextView(ctx)
		textView.text = "* 超链接将被添加在这个自然段。"
		textView.gravity = Gravity.LEFT
		textView.textSize = 12F
		textView.setTextColor(Color.BLACK)
		textView.setPadding(0, 8.dp2px,0,0)
		layout.addView(textView)
		if(paragraph.link.isNotEmpty()) {
			edittext.setText(paragraph.link, TextView.BufferType.EDITABLE)
		}
		layout.setPadding(16.dp2px, 6.dp2px, 16.dp2px, 0.dp2px)
		val alert = AlertDialog.Builder(ctx)
			.setTitle("添加超链接")
			.setPositiveButton("添加"){dialog: DialogInterface?, which: Int ->
				val link = edittext.text.toString()
				paragraph.link = link
			}
			.setNegativeButton("取消", null)
			.setCancelable(false)
			.create()
		alert.setView(layout)
		// runOnUiThread runs the show at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(ShowLinkDialog(alert))

	}
	internal class ShowLinkDialog(private val dialog: AlertDialog) : Runnable {
		override fun run() {
			dialog.show()
		}
	}
	private fun addTitleView(){
		val ctx = this@CreateArticActivity
		val parent = LinearLayout(ctx)
		val edittext = EditText(ctx)
		edittext.hint = "请在这里输入文章标题"
		val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null)
		drawable.setTint(Color.parseColor("#f0f0f0"))
		edittext.setPadding(8.dp2px,8.dp2px,8.dp2px,8.dp2px)
		edittext.background = drawable
		edittext.setTextColor(Color.BLACK)
		edittext.isSingleLine = true
		parent.addView(edittext)
		parent.background = drawable
		parent.minimumHeight = 45.dp2px
		// The field is sized to the full screen width in pixels.
		edittext.width = resources.displayMetrics.widthPixels
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			edittext.textCursorDrawable = null
		}
		parent.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
		// Every edit updates title; a null Editable is stored as an empty string.
		edittext.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				title = s?.toString()?:""
			}
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
		})
		linear_layout.addView(parent)

	}
	private fun addTags(){
		val callback = TagsCallback(this)
		// The token is sent as a query parameter; the parsed TagsRes goes to TagsResponseHandler
		// together with a TagsCallback for this activity.
		Fuel.get("${Constraint.serverUrl}/plugins/api/user/front/types/1/100", listOf("token" to TOKEN)).responseObject(TagsRes.Deserializer(), TagsResponseHandler(this, callback))
	}
	/**
	 * Builds a row with a label column on the left and a 60dp cover thumbnail on the right.
	 */
	private fun addCoverView(){
		val activity = this@CreateArticActivity
		val parent = LinearLayout(activity)
		parent.orientation = LinearLayout.HORIZONTAL
		val r_parent = LinearLayout(activity)
		r_parent.orientation = LinearLayout.VERTICAL
		val text = TextView(activity)
		text.text = "上传封面"
		text.gravity = Gravity.LEFT
		text.width = resources.displayMetrics.widthPixels - 108.dp2px
		r_parent.addView(text)
		r_parent.setPadding(8.dp2px,8.dp2px,8.dp2px,8.dp2px)
		r_parent.gravity = Gravity.TOP

		val descLabel = TextView(activity)
		descLabel.text = "展示封面大小不超过800×600像素,宽高比为4:3"
		descLabel.gravity = Gravity.LEFT
		descLabel.textSize = 10F
		r_parent.addView(descLabel)
		parent.addView(r_parent)
		val imageView = ImageView(activity)
		imageView.setBackgroundColor(Color.parseColor("#b5b5b5"))
		parent.addView(imageView)

		parent.setPadding(8.dp2px,8.dp2px,8.dp2px,8.dp2px)

		// addView gives the child default LayoutParams, so layoutParams is non-null only after
		// imageView was added to parent above.
		imageView.layoutParams.width = 60.dp2px
		imageView.layoutParams.height = 60.dp2px
		imageView.scaleType = ImageView.ScaleType.CENTER_CROP

		val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null)
		drawable.setTint(Color.parseColor("#f0f0f0"))
		parent.background = drawable

		linear_layout.addView(parent)
		imageView.isClickable = true
		// Tapping the thumbnail opens the picker in cover mode; the result reaches uploadCover
		// through onActivityResult.
		imageView.setOnClickListener{
			val intent = Intent(this, NewPhotoSelectActivity::class.java)
			intent.putExtra("Result", NewPhotoSelectActivity.selectCover)
			Tools.startActivityForResult(false, this@CreateArticActivity, intent)
		}
		cover_imageView = imageView
	}
	/**
	 * Adds a text row: a top bar with delete and add-link buttons, then a multi-line field. The
	 * paragraph is appended to totalParagraphs together with its view, keeping list order equal to
	 * screen order.
	 */
	private fun addText(){
		val activity = this@CreateArticActivity
		val parent = LinearLayout(activity)
		parent.orientation = LinearLayout.VERTICAL

		val topBar = LinearLayout(activity)
		topBar.orientation = LinearLayout.HORIZONTAL
		// Right-to-left layout puts the first child added, the delete button, at the right edge.
		topBar.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL

		val remove_button = getEmptyButton()
		remove_button.text = "删除"
		val add_link = getEmptyButton()
		add_link.text = "添加链接"

		topBar.addView(remove_button)
		topBar.addView(add_link)
		topBar.setPadding(16.dp2px,8.dp2px,0.dp2px,0.dp2px)

		parent.addView(topBar)
		val edittext = EditText(activity)
		edittext.hint = "请在这里输入文字,形成自然段。"
		edittext.textSize = 14F;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			edittext.textCursorDrawable = null
		}
		val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null)
		drawable.setTint(Color.parseColor("#f0f0f0"))
		edittext.background = drawable
		edittext.setTextColor(Color.BLACK)
		edittext.maxLines = 50
		edittext.width = resources.displayMetrics.widthPixels
		edittext.height = 110.dp2px
		edittext.setPadding(8.dp2px,8.dp2px,8.dp2px,8.dp2px)
		edittext.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
		edittext.maxLines = 5
		edittext.isSingleLine = false
		edittext.layoutDirection = View.LAYOUT_DIRECTION_LTR
		edittext.gravity = Gravity.TOP

		parent.background = drawable

		parent.addView(edittext)

		// Starting the transition before addView makes the new row fade in.
		TransitionManager.beginDelayedTransition(linear_layout, Fade())
		linear_layout.addView(parent)

		val paragraph = Paragraphs(UUID.randomUUID().toString(), ParagraphsType.Text, "")

		// Each change copies the full field text into dataobj.context, so the paragraph always
		// holds what is on screen.
		class Listener(val dataobj:Paragraphs, val txt:EditText) : TextWatcher{
			override fun afterTextChanged(s: Editable?) {
				dataobj.context = s?.toString()?:""
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

			}

		}
		edittext.addTextChangedListener(Listener(paragraph,edittext))
		totalParagraphs.add(paragraph)
		// Removing both the list entry and the row keeps preview and posting in step with what the
		// user sees.
		remove_button.setOnClickListener{
			edittext.addTextChangedListener(null)
			totalParagraphs.remove(paragraph)
			TransitionManager.beginDelayedTransition(linear_layout, Fade())
			linear_layout.removeView(parent)
		}
		add_link.setOnClickListener{
			addLink(paragraph)
		}
	}
	/**
	 * minHeight is set to 0 so the 28dp height can go below the default button minimum.
	 */
	private fun getEmptyButton():Button{
		val button = Button(this@CreateArticActivity)
		button.background = resources.getDrawable(R.drawable.empty_btn_bg, null)
		button.minHeight = 0
		button.height = 28.dp2px
		button.setPadding(0,0,0,0)
		button.setTextColor(Color.parseColor("#007aff"))
		return button
	}
	/**
	 * Internal, so it can be called from outside this class with an image URL. It adds a photo row
	 * loaded by Glide and appends a Photo paragraph whose context is that URL.
	 */
	internal fun addPhoto(url:String){
		val activity = this@CreateArticActivity
		val parent = LinearLayout(activity)
		parent.orientation = LinearLayout.VERTICAL

		val topBar = LinearLayout(activity)
		topBar.orientation = LinearLayout.HORIZONTAL
		topBar.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL

		val remove_button = getEmptyButton()
		remove_button.text = "删除"
		val add_link = getEmptyButton()
		add_link.text = "添加链接"

		topBar.addView(remove_button)
		topBar.addView(add_link)
		topBar.setPadding(16.dp2px,8.dp2px,0.dp2px,0.dp2px)

		parent.addView(topBar)

		val image = ImageView(activity)
		image.setBackgroundColor(Color.parseColor("#b5b5b5"))
		image.minimumHeight = 150.dp2px
		image.scaleType = ImageView.ScaleType.MATRIX
		val drawable = resources.getDrawable(R.drawable.big_solid_button_normal, null)
		drawable.setTint(Color.parseColor("#f0f0f0"))
		parent.background = drawable

		parent.addView(image)

		TransitionManager.beginDelayedTransition(linear_layout, Fade())
		linear_layout.addView(parent)
		Glide.with(this).load(url).into(image)
		val paragraph = Paragraphs(UUID.randomUUID().toString(), ParagraphsType.Photo, url)
		totalParagraphs.add(paragraph)
		remove_button.setOnClickListener{
			totalParagraphs.remove(paragraph)
			TransitionManager.beginDelayedTransition(linear_layout, Fade())
			linear_layout.removeView(parent)
		}
		add_link.setOnClickListener{
			addLink(paragraph)
		}
	}
	/**
	 * Only the first path in the "images" list is used; a missing or empty list does nothing.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if(resultCode == NewPhotoSelectActivity.selectPhoto){
			val images = data!!.getStringArrayListExtra("images")
			if(images!=null && images.size > 0){
				val image = images.first()
				uploadPhoto(image)
			}
		}
		if(resultCode == NewPhotoSelectActivity.selectCover){
			val images = data!!.getStringArrayListExtra("images")
			if(images!=null && images.size > 0){
				val image = images.first()
				uploadCover(image)
			}
		}
	}

	internal class ShowUploadDialog(private val dialog:AlertDialog):Runnable{
		override fun run() {
			dialog.show()
		}
	}
	/**
	 * Shows a non-cancelable spinner dialog, then sends a multipart request with an "action" part
	 * and the file part, token in the query. Progress goes to CoverUploadProgress and the parsed
	 * reply goes to CoverUploadHandler along with the dialog.
	 */
	private fun uploadCover(filepath:String, action:String = "user.image.new.conver"){
		val ctx = this@CreateArticActivity
		val bar = ProgressBar(ctx)
		val layout = LinearLayout(ctx)
		layout.orientation = LinearLayout.HORIZONTAL
		layout.gravity = Gravity.CENTER
		layout.addView(bar)
		layout.setPadding(0, 0, 0, 16.dp2px)
		val alert = AlertDialog.Builder(ctx)
			.setTitle("正在上传")
			.setMessage("图片正在上传，请稍后。")
			.setCancelable(false)
			.setView(layout)
			.create()
		runOnUiThread(ShowUploadDialog(alert))
		Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${TOKEN}")
			.add(InlineDataPart(action,"action"))
			.add(CoverFileDataPart(filepath))
			.requestProgress(CoverUploadProgress)
			.responseObject(UploadActivity.Upload.Deserializer(), CoverUploadHandler(this@CreateArticActivity, alert))
	}
	/**
	 * Same flow as uploadCover, but with the rich-editor action, photo file part,
	 * PhotoUploadProgress and PhotoUploadHandler.
	 */
	private fun uploadPhoto(filepath:String, action:String = "user.image.new.richeditor"){
		val ctx = this@CreateArticActivity
		val bar = ProgressBar(ctx)
		val layout = LinearLayout(ctx)
		layout.orientation = LinearLayout.HORIZONTAL
		layout.gravity = Gravity.CENTER
		layout.addView(bar)
		layout.setPadding(0, 0, 0, 16.dp2px)
		val alert = AlertDialog.Builder(ctx)
			.setTitle("正在上传")
			.setMessage("图片正在上传，请稍后。")
			.setCancelable(false)
			.setView(layout)
			.create()
		runOnUiThread(ShowUploadPhotoDialog(alert))
		Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${TOKEN}")
			.add(InlineDataPart(action,"action"))
			.add(PhotoFileDataPart(filepath))
			.requestProgress(PhotoUploadProgress)
			.responseObject(UploadActivity.Upload.Deserializer(), PhotoUploadHandler(this@CreateArticActivity, alert))
	}
	internal class ShowUploadPhotoDialog(private val dialog:AlertDialog):Runnable{
		override fun run() {
			dialog.show()
		}
	}
	@Suppress("MemberVisibilityCanBePrivate", "SameParameterValue")
	private fun showAlert(title:String = "提示", message:String = "", showProgressBar:Boolean = true, cancelable:Boolean = false):AlertDialog{
		val ctx = this@CreateArticActivity
		val alert = AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(cancelable)
			.create()
		if(showProgressBar) {
			val progressBar = ProgressBar(ctx)
			val layout = LinearLayout(ctx)
			layout.orientation = LinearLayout.HORIZONTAL
			layout.gravity = Gravity.CENTER
			layout.addView(progressBar)
			layout.setPadding(0, 0, 0, 16.dp2px)
			alert.setView(layout)
		}
		runOnUiThread(ShowAlertDialog(alert))
		return alert
	}
	private class ShowAlertDialog(private val dialog:AlertDialog):Runnable{
		override fun run() {
			dialog.show()
		}
	}

	/**
	 * Opens the sending dialog first, then posts the Article as Gson JSON; the dialog is handed to
	 * PostArticleHandler.
	 */
	private fun postArticle(obj: Article){
		val alert = showAlert(title = "发送文章中", message = "正在发送文章，请稍后。", showProgressBar = true, cancelable = false)
		val request = Fuel.post("${Constraint.serverUrl}/plugins/api/user/new/news?token=${TOKEN}")
		request.jsonBody(Gson().toJson(obj)).responseObject(SimpleData.Deserializer(), PostArticleHandler(this@CreateArticActivity, alert))
	}
	/**
	 * Fuel callback; fold sends a parsed reply to success and a network or parse error to failure.
	 */
	private class PostArticleHandler(val activity: CreateArticActivity, val alert:AlertDialog):(Request, Response, Result<SimpleData, FuelError>) -> Unit{
		override fun invoke(request: Request, response: Response, result: Result<SimpleData, FuelError>) {
			result.fold({ success(it) }, { failure(it) })
		}

		/**
		 * Replacing the view with an empty LinearLayout removes the spinner; the dialog is shown
		 * again with the new text and dismissed 2000 ms later through mHandler on the main thread.
		 */
		fun failure(error: FuelError) {
			activity.run {
				alert.setTitle("失败")
				alert.setMessage("连接服务器失败,请重试。")
				// stop progress indicator
				val layout = LinearLayout(activity)
				alert.setView(layout)
				activity.runOnUiThread(EditDialog(alert))
				object : Thread(){
					override fun run(){
						val runnable = Runnable {
							alert.dismiss()
						}
						activity.mHandler.postDelayed(runnable, 2000)
					}
				}.start()
			}
		}

		/**
		 * Maps the reply code to a message: 200 published, 404/407/412 not found, 409 duplicate
		 * title, 401 not logged in, 0 server error, anything else unknown. The dialog title from
		 * postArticle is kept, and every case dismisses after two seconds without finishing the
		 * activity.
		 */
		fun success(value: SimpleData) {
			activity.run {
				var message = ""
				when(value.code){
					200 ->{
						message = "发表成功"
					}
					404,407,412 ->{
						message = "没有找到文章"
					}
					409 ->{
						message = "标题重复,请修改标题再次尝试发表。"
					}
					401 ->{
						message = "您没有登陆"
					}
					0 ->{
						message = "服务器出现错误，请稍后再试"
					}
					else ->{
						message = "未知错误"
					}
				}
				alert.setMessage(message)

				val layout = LinearLayout(activity)
				alert.setView(layout)
				activity.runOnUiThread(EditDialog(alert))
				object : Thread(){
					override fun run(){
						val runnable = Runnable {
							alert.dismiss()
						}
						activity.mHandler.postDelayed(runnable, 2000)
					}
				}.start()
			}
		}
	}
	/**
	 * Runs show on the UI thread after a handler has changed the dialog's content.
	 */
	private class EditDialog(private val dialog:AlertDialog):Runnable{
		override fun run() {

			dialog.show()
		}
	}
	/**
	 * Checks run in order and the first failure shows a toast and returns: with a title but
	 * type_id 0, the type toast appears and the cover is never checked.
	 */
	internal fun checkArticleData(){
		// 0. Setting empty
		if(title.isEmpty()){
			Tools.NewToast(this,"请输入标题")
			return
		}
		if(type_id == 0){
			Tools.NewToast(this,"请选择文章类型")
			return
		}
		if(coverUrl.isEmpty() ){
			Tools.NewToast(this,"请选择一张封面")
			return
		}
		if(totalParagraphs.isEmpty()){
			Tools.NewToast(this,"请输入一些文字或者图片")
			return
		}
		// 2.composite
		val img = ArrayList<Cover>()
		// Unlike the preview, the body holds only the paragraph markup, without page wrapper or
		// styles.
		var htmlString = ""
		for(i in totalParagraphs){
			when(i.type){
				ParagraphsType.Text -> {
					if(i.link.isNotEmpty()){
						htmlString += "<a href=\"${TextUtils.htmlEncode(i.link)}\"><p>${TextUtils.htmlEncode(i.context)}</p></a>"
					}else{
						htmlString += "<p>${TextUtils.htmlEncode(i.context)}</p>"
					}
				}
				ParagraphsType.Photo ->{
					if(i.link.isNotEmpty()){
						htmlString += """
                                <a href="${TextUtils.htmlEncode(i.link)}">
                            <p><img src="${TextUtils.htmlEncode(i.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                            </a>
                        """

					}else{
						htmlString +="""
                            <p><img src="${TextUtils.htmlEncode(i.context)}" style="margin: 0px auto; display: block; max-width: 100%;"></p>
                        """
					}
				}
			}
		}
		// image_list always carries exactly one Cover, built from the cover fields.
		img.add(Cover(coverUrl, coverFullUrl))
		// 3. JSONPost
		val prepareToPost = Article(0,htmlString,0,"",title,0,type_id,img)
		postArticle(prepareToPost)
	}
}
