/*
 * Provides a compose screen where the user types text, picks up to nine photos into a three-column
 * grid and chooses a category from a spinner, then sends the result to the server as a post.
 * onCreate runs initUI to set up the window, title bar, add-photo button and grid, then getTag
 * fetches the categories in the background and fills the spinner. The spinner sets type_id. Photo
 * paths returned through onActivityResult go into needUploadPhotoPathList. The grid adapter holds
 * that same list instance. Pressing send runs checkArticleData, which either uploads the photos
 * through uploadCoverList and then calls postArticle with the returned URLs, or calls postArticle
 * directly with no images.
 */
package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint

import java.io.File
import java.util.Timer
import java.util.TimerTask

class SendWeiboActivity : NavigationActivity() {
    private lateinit var tag_spinner: Spinner
    /**
     * Id of the chosen category, sent as Weibo.type_id; it stays 0 until getTag's response selects
     * the first tag, and it stays 0 if that request fails or returns an empty list.
     */
    var type_id = 0
    /**
     * Sent as Weibo.title by both posting paths; nothing in this class reassigns it.
     */
    private var title = "图文"
    private var coverFullUrl:String = ""
    private var coverUrl:String = ""
    private var uploadedPhotoPathList: ArrayList<String> = arrayListOf()

    /**
     * Local file paths of the photos waiting to be uploaded. This exact list object is MyAdapter's
     * dataset, so every change to it must be followed by a notify call on the adapter.
     */
    private var needUploadPhotoPathList: ArrayList<String> = arrayListOf()
    /**
     * Categories sorted by their sort field; spinner position i maps to tags[i], so this order
     * must match the names list built in initTag.
     */
    private var tags = ArrayList<Tag>()
    private var totalParagraphs: ArrayList<Paragraphs> = arrayListOf()

    object ParagraphsType {
        val Empty = 0
        var Text = 1
        var Photo = 2
    }

    data class Paragraphs(
        var id: String,
        var type: Int = ParagraphsType.Empty,
        var context: String,
        var link: String = ""
    )

    /**
     * Gson serializes this to the JSON body in postArticle, so the property names are the JSON
     * keys the server receives; renaming a property changes the request.
     */
    data class Weibo(
        val id: Int,
        val content: String,
        val sort: Int = 0,
        val summary: String = "",
        val title: String = "",
        val type: Int = 0,
        val type_id: Int,
        val app_type: Int = 1,
        val image_list: List<Cover>
    )

    /**
     * One uploaded image, built from the url and fullurl fields of the upload response.
     */
    data class Cover(val cover_url: String, val full_cover_url: String) {

    }

    /**
     * Only code is parsed; ok is true exactly when code is 200, which is the same test postArticle
     * applies inline.
     */
    data class SimpleData(var code: Int = 0) {
        val ok get() = code == 200
        class Deserializer : ResponseDeserializable<SimpleData> {
            override fun deserialize(content: String): SimpleData =
                Gson().fromJson(content, SimpleData::class.java)

        }
    }
    /**
     * Grid adapter that reads the list it was given by reference. Deletions are reported back
     * through listener, not handled here.
     */
    inner class MyAdapter(private val myDataset: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var main_image: ImageView = view.findViewById(R.id.main_image)
            var del_btn: Button = view.findViewById(R.id.del_btn)

        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.weibo_photo_cell, parent, false)
            // Worked example: on a 1080 px wide screen the cell max height is (1080 - 6) / 3 = 358
            // px. The 6 equals the 1 px left and right offsets EvenItemDecoration gives each of
            // the three columns.
            val dm = resources.displayMetrics
            val w = dm.widthPixels
            // limit the cell height to a third of the screen width
            val this_cell = view.findViewById<ConstraintLayout>(R.id.item_cell)

            // Children without an id get a generated one, so every child of the cell has a
            // distinct id.
            for (child in view.findViewById<ConstraintLayout>(R.id.item_cell).children) {
                if (child.id == View.NO_ID) {
                    child.id = View.generateViewId()
                }
            }
            this_cell.maxHeight = ((w.toFloat() - 6).div(3)).toInt()

            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Guards against binding a position the list no longer holds, for example after a
            // removal that has not been laid out yet.
            if (position > myDataset.size - 1) {
                return
            }
            holder.del_btn.setOnClickListener {
                // The position is read at click time, not captured from the bind, because earlier
                // removals shift items after they are bound. NO_POSITION means the item is already
                // being removed.
                val current = holder.adapterPosition
                if (current == RecyclerView.NO_POSITION) return@setOnClickListener
                listener?.let {
                    it("un_select", current)
                }
            }
            // Loads the local file path into the thumbnail; passing the activity ties the Glide
            // request to the activity's lifecycle.
            Glide.with(this@SendWeiboActivity).load(myDataset[position]).into(holder.main_image)
        }

        /**
         * Set once by initRecycleView; it is called with the action "un_select" and the item's
         * current position.
         */
        var listener: ((String, Int) -> Unit)? = null
        fun setMyListener(listener: (String, Int) -> Unit) {
            this.listener = listener
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = myDataset.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send_weibo_activity)
        // initUI must run before getTag because initTag uses tag_spinner, a lateinit property that
        // initUI assigns.
        initUI()
        getTag()

    }

    private fun initUI() {
        // KitKat alone gets a translucent status bar; Lollipop and later instead draw a
        // transparent status bar with the content laid out beneath it.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            setImmersive(true)
        }

        // This replaces the whole systemUiVisibility value set above, so on M and later the final
        // flags are LIGHT_STATUS_BAR together with LAYOUT_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        this.tag_spinner = findViewById(R.id.tag_spinner)
        val nav = findViewById<TitleBar>(R.id.nav)
        nav.setBackgroundColor(Color.parseColor("#0064b4ff"))
        nav.setLeftTextColor(Color.WHITE)
        nav.setTitleColor(Color.BLACK)
        nav.setActionTextColor(Color.parseColor("#007aff"))

        nav.setLeftImageResource(R.drawable.back_icon_blue)
        nav.setLeftText("返回")
        nav.setTitle("新建图文")
        nav.setDividerColor(Color.GRAY)

        nav.setLeftClickListener(View.OnClickListener {
            finish()
        })
        // The text action on the title bar is the only entry point for sending; it runs
        // checkArticleData.
        nav.addAction(object : TitleBar.TextAction("发送") {
            override fun performAction(view: View) {
                checkArticleData()
            }

        })
        // place the title bar below the status bar
        val constraintSet = ConstraintSet()
        val constraintLayout: ConstraintLayout = findViewById(R.id.view)
        // ConstraintSet.clone throws if any child of the ConstraintLayout lacks an id, so ids are
        // generated before cloning.
        for (child in constraintLayout.children) {
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
        }
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))
        // The nav top is pinned to the parent top with a margin of getNativeBarHeight().
        constraintSet.connect(nav.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.view))

        // Opens NewPhotoSelectActivity, passing the select-photo code as "Result" and 9 as
        // "Limit". The chosen paths come back in onActivityResult, which matches on that same code
        // as the result code.
        findViewById<Button>(R.id.add_photo).apply {
            setOnClickListener {
                val intent =
                    Intent(this@SendWeiboActivity, NewPhotoSelectActivity::class.java).apply {
                        putExtra(
                            "Result",
                            NewPhotoSelectActivity.Result.getSelectPhoto()
                        )
                        putExtra("Limit", 9)
                    }
                Tools.startActivityForResult(false, this@SendWeiboActivity, intent)


            }
        }
        initRecycleView()

    }

    /**
     * Sets up the photo grid with three columns. A delete tap removes the path from the shared
     * list first and then calls notifyItemRemoved, so the adapter sees the already-shrunk list and
     * later items move up one position.
     */
    fun initRecycleView() {
        val viewManager = androidx.recyclerview.widget.GridLayoutManager(this@SendWeiboActivity, 3)
        val viewAdapter = MyAdapter(needUploadPhotoPathList)
        viewAdapter.setMyListener { action, position ->
            if (action == "un_select") {
                needUploadPhotoPathList.removeAt(position)
                viewAdapter.notifyItemRemoved(position)
            } else if (action == "open") {

            }

        }

        val recycleView = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycle_view)
        // Set because adding or removing photos changes only the grid's content, not the
        // RecyclerView's own size.
        recycleView.setHasFixedSize(true)
        recycleView.layoutManager = viewManager
        recycleView.adapter = viewAdapter
        recycleView.addItemDecoration(EvenItemDecoration())
    }

    private fun getEmptyButton(): Button {
        return Button(this).apply {
            background = resources.getDrawable(R.drawable.empty_btn_bg, null)
            minimumHeight = 0
            height = getDp2px(28)
            setPadding(0, 0, 0, 0)
            setTextColor(Color.parseColor("#007aff"))
        }
    }


    /**
     * Gives every cell a 1 px gap on each side. The last adapter position alone gets a
     * getDp2px(39) bottom offset, not the rest of its row.
     */
    inner class EvenItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.apply {
                left = 1
                right = 1
                top = 1
                bottom = 1
                if (parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) {
                    bottom = getDp2px(39)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches on resultCode, not requestCode. New selections are appended to the paths already
        // chosen, so picking photos twice adds to the grid and does not replace it.
        if (resultCode == NewPhotoSelectActivity.Result.getSelectPhoto()) {
            println("@@@@@@@@@@@@")
            println(resultCode)
            val selectList = data!!.getStringArrayListExtra("images")
            println(selectList)
            if (selectList != null && selectList.size > 0) {
                needUploadPhotoPathList.addAll(selectList)
                // The adapter already holds needUploadPhotoPathList, so after addAll a full
                // refresh is enough to show the new cells.
                runOnUiThread {
                    findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycle_view)?.apply {
                        adapter?.notifyDataSetChanged()

                    }
                }
            }

        }
    }

    /**
     * Builds a non-cancelable dialog by default, optionally with a centered spinner padded at the
     * bottom. It is shown on the UI thread, and the dialog is returned so the caller can dismiss
     * it when its request finishes.
     */
    private fun showAlert(
        title: String = "提示",
        message: String = "",
        showProgressBar: Boolean = true,
        cancelable: Boolean = false
    ): AlertDialog {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(
                message
            ).setCancelable(cancelable)
            .create()
        if (showProgressBar) {
            alertDialog.setView(ProgressBar(this)
                .let {
                    LinearLayout(this@SendWeiboActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        addView(it)
                        setPadding(0, 0, 0, getDp2px(16))
                    }
                })
        }
        runOnUiThread {
            alertDialog.show()
        }
        return alertDialog
    }

    /**
     * Uploads all pending photos in one multipart request while a blocking dialog is shown. On
     * success it turns the response into Cover entries and posts the article. On failure it only
     * shows a toast; needUploadPhotoPathList is left unchanged, so pressing send again re-uploads
     * every photo.
     */
    private fun uploadCoverList(
        filePathList: ArrayList<String>, action: String = "user.image.new.conver"
    ) {
        val alertDialog = AlertDialog.Builder(this@SendWeiboActivity)
            .setTitle("正在上传")
            .setMessage(
                "图片正在上传，请稍后。"
            ).setCancelable(false)
            .setView(
                ProgressBar(this@SendWeiboActivity)
                    .let {
                        LinearLayout(this@SendWeiboActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            addView(it)
                            setPadding(0, 0, 0, getDp2px(16))
                        }
                    }
            )
            .create()
        runOnUiThread {
            alertDialog.show()
        }

        // The token goes in the query string. The action field is added as the first part,
        // followed by one image/jpeg file part per path, in list order.
        var tmp_request = Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${getTOKEN()}")
            .add(InlineDataPart(action, "action"))
        for (coverPath in filePathList) {
            tmp_request = tmp_request.add(
                FileDataPart(
                    File(coverPath),
                    contentType = "image/jpeg"
                )
            )
        }

        tmp_request
            .requestProgress { readBytes, totalBytes ->
                val progress = readBytes.toFloat() / totalBytes.toFloat() * 100
                println("go->" + progress.toInt())
            }
            .responseObject(UploadActivity.Upload.Deserializer()) { request, response, result ->
                runOnUiThread {
                    alertDialog.dismiss()
                }

                val (upload, err) = result
                println(request)
                println(response)

                // Either a transport or parse error, or a missing body, stops here without posting
                // anything.
                if (err != null || upload == null) {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "上传照片出错， 请重试。",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@responseObject
                }

                // The image list keeps the order of upload.data.
                val images = upload.data.map { Cover(it.url, it.fullurl) }
                // The text is read again when the upload response arrives, not when send was
                // pressed.
                val content = findViewById<EditText>(R.id.weibo_text).text.toString()

                // content is a fixed literal; the typed text is sent as summary.
                val new_weibo = Weibo(
                    0,
                    "图文",
                    summary = content,
                    title = this.title,
                    type_id = this.type_id,
                    image_list = images
                )
                postArticle(new_weibo)
            }

    }

    /**
     * Shows a progress dialog, posts obj as JSON with the token in the query string, and treats
     * only a parsed body with code 200 as success.
     */
    fun postArticle(obj: Weibo) {
        val alert = showAlert("发送文章中", "正在发送文章，请稍后。")
        val url = "${Constraint.serverUrl}/plugins/api/user/new/news?token=${getTOKEN()}"
        Fuel.post(url)
            .jsonBody(Gson().toJson(obj))
            .responseObject(SimpleData.Deserializer()) { request, response, result ->
                runOnUiThread {
                    alert.dismiss()
                }
                val (res, err) = result
                println(request)
                println(response)

                // Any of a missing body, an error or a code other than 200 shows the failure
                // dialog. The activity stays open so the user can send again.
                if (res == null || err != null || res.code != 200) {

                    AlertDialog.Builder(this@SendWeiboActivity)
                        .setTitle("发布失败")
                        .setMessage("文章已经发布失败，请检查重试。")
                        .setCancelable(false)
                        .setPositiveButton("取消") { _, _ ->
                        }.create()
                        .let {
                            // The result dialog is shown 800 ms later from a non-daemon Timer
                            // thread. The TimerTask does not run on the UI thread, so show() is
                            // posted back with runOnUiThread.
                            Timer("finish", false).schedule(object : TimerTask() {
                                override fun run() {
                                    runOnUiThread {
                                        it.show()
                                    }
                                }
                            }, 800)
                        }
                    return@responseObject

                }
                // On success, the dialog's only button closes this activity.
                AlertDialog.Builder(this@SendWeiboActivity)
                    .setTitle("发布成功")
                    .setMessage("文章已经成功发布，将返回。")
                    .setCancelable(false)
                    .setPositiveButton("完成") { _, _ ->
                        finish()
                    }.create()
                    .let {
                        Timer("finish", false).schedule(object : TimerTask() {
                            override fun run() {
                                runOnUiThread {
                                    it.show()
                                }
                            }
                        }, 800)
                    }
            }

    }

    /**
     * Expected response shape: code plus data, which holds a count and the tag list.
     */
    data class TagsRes(
        val code: Int,
        val data: TagsData
    ) {
        class Deserializer : ResponseDeserializable<TagsRes> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, TagsRes::class.java)

        }
    }

    data class TagsData(
        val count: Int,
        val list: ArrayList<Tag>
    ) {
        class Deserializer : ResponseDeserializable<TagsData> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, TagsData::class.java)
        }
    }

    data class Tag(
        val id: Int,
        val name: String,
        val sort: Int
    ) {
        class Deserializer : ResponseDeserializable<Tag> {
            override fun deserialize(content: String) = Gson().fromJson(content, Tag::class.java)
        }
    }

    /**
     * Blocks sending when the text is empty. With pending photos it goes through the upload path.
     * Otherwise it posts at once with an empty image_list.
     */
    fun checkArticleData() {
        val content = findViewById<EditText>(R.id.weibo_text).text.toString()
        if (content.isEmpty()) {
            Tools.NewToast(this@SendWeiboActivity, "请输入一些文字")
            return
        }
        if (needUploadPhotoPathList.isNotEmpty()) {
            uploadCoverList(this.needUploadPhotoPathList)
        } else {
            val images = ArrayList<Cover>().apply {
                val url = Cover(coverUrl, coverFullUrl)
                add(url)
            }
            val new_weibo = Weibo(
                0,
                "图文",
                summary = content,
                title = this.title,
                type_id = this.type_id,
                image_list = emptyList()
            )
            postArticle(new_weibo)
        }
    }

    private fun getTag() {

        // Fills the spinner with tag names in the same order as tags and preselects the first
        // tag's id, matching the spinner's initial item. It is only reached when the list is
        // non-empty, so first() does not throw.
        fun initTag() {
            var list = arrayListOf<String>()
            for (tag in tags) {
                list.add(tag.name)
            }
            val tag = tags.first()

            type_id = tag.id
            val adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_item, list
            )

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            tag_spinner.adapter = adapter

            tag_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // This also fires for position 0 when the adapter is first attached, which
                    // sets type_id to the same first tag again.
                    type_id = tags[position].id
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        val url = "${Constraint.serverUrl}/plugins/api/user/front/types/1/100"
        // The token is sent as a query parameter through Fuel's parameter list.
        Fuel.get(url, listOf("token" to getTOKEN()))
            .responseObject(TagsRes.Deserializer()) { request, response, result ->
                val (res, err) = result
                if (err != null || res == null) {
                    println(err)
                    return@responseObject
                }
                // With an empty list, tags and the spinner are left unchanged and type_id stays 0.
                if (res.data.list.isEmpty()) return@responseObject
                // Clearing, sorting, refilling and rebuilding the spinner run together on the UI
                // thread, so tags and the spinner adapter stay in step.
                runOnUiThread {
                    tags.clear()
                    if (res.data.list.size > 1) {
                        // sortBy is stable, so tags with equal sort values keep the server's
                        // order; for example, sort values 3, 1, 2 become 1, 2, 3.
                        res.data.list.sortBy {
                            it.sort
                        }
                    }
                    tags.addAll(res.data.list)
                    initTag()
                }
            }

    }
}
