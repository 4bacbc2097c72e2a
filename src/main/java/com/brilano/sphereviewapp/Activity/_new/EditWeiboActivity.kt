/*
 * Lets the user edit an existing image-and-text post: it loads the article by the "id" extra,
 * shows its images in a three-column grid with the summary in a text box, and lets the user remove
 * or add photos. The bar action checks the input. Local photos are uploaded as one multipart
 * request, and the article is then sent as JSON with the resulting cover list.
 * needUploadPhotoPathList is the single list shared by the grid adapter, the loader, the photo
 * picker result and the upload step. It holds both remote URLs and local file paths. On a
 * successful post the activity sets RESULT_OK and finishes.
 */
package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.UploadActivity
import com.brilano.sphereviewapp.Activity._new.Base.NaviActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint

import java.io.File

class EditWeiboActivity : NaviActivity(R.layout.edit_weibo_activity) {
    /**
     * Loaded article, and the source of id, type_id and title for every post. The setter queues
     * the UI update and then stores the field. The queued block reads the captured value, so it
     * works whichever runs first. It appends the remote full URLs to the shared list and fills the
     * text box. A null value changes nothing on screen.
     */
    private var weiboObj : Article? = null
        set(value) {
            runOnUiThread {
                if (value != null) {
                    needUploadPhotoPathList.addAll(value.image_list.map { it.full_cover_url })
                    findViewById<RecyclerView>(R.id.recycle_view).adapter?.notifyDataSetChanged()
                    findViewById<EditText>(R.id.weibo_text).setText(value.summary, TextView.BufferType.EDITABLE)
                }
            }
            field = value
        }

    // 要上传的图片列表
    private var needUploadPhotoPathList = ArrayList<String>()

    /**
     * These three fields are only initialised here and in this file are neither read nor written
     * elsewhere.
     */
    private var weiboTitle = ""
    private var weiboSummary = ""
    private var weiboCoverList = arrayListOf<Cover>()
    // The post keeps the title it was loaded with.
    private val postTitle get() = weiboObj!!.title

    /**
     * Called through NaviActivity; the grid must be set up here before any data arrives, because
     * the setter and onActivityResult only notify an adapter that already exists.
     */
    override fun loadView() {
        super.loadView()

        // 配置图片列表
        initRecycleView()

        getBarRightItem()?.setText("编辑")
        // The picker is asked for at most 9 photos, the same cap onActivityResult applies to the
        // combined list.
        findViewById<Button>(R.id.add_photo).setOnClickListener {
            val intent = Intent(this, NewPhotoSelectActivity::class.java)
            intent.putExtra("Result", NewPhotoSelectActivity.Result.selectPhoto)
            intent.putExtra("Limit", 9)
            Tools.startActivityForResult(false, this, intent)
        }
    }

    override fun onBarAction() {
        super.onBarAction()
        checkArticleData()
    }

    /**
     * The adapter receives the list object itself, not a copy, so the list must only be changed in
     * place (add, remove, clear). Assigning a new list to the field would leave the grid showing
     * the old one.
     */
    fun initRecycleView() {

        val layoutManager = GridLayoutManager(this, 3)
        val adapter = MyAdapter(needUploadPhotoPathList)
        adapter.setMyListener { action, position ->
            if (action == "un_select") {
                // Removing at the given position is valid because the adapter reports the row's
                // current position, which matches the index in the shared list.
                needUploadPhotoPathList.removeAt(position)
                adapter.notifyItemRemoved(position)
            }
            if (action == "open") {
            }
        }

        findViewById<RecyclerView>(R.id.recycle_view).apply {
            setHasFixedSize(true)
            setLayoutManager(layoutManager)
            setAdapter(adapter)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // One pixel on every side gives 2 px per cell across, 6 px for a row of three,
                    // which is the 6.0 subtracted in onCreateViewHolder.
                    outRect.set(1, 1, 1, 1)
                }
            })
        }
    }

    /**
     * Shows each path or URL in the shared list as a square-ish cell with a delete button; taps go
     * through the single listener set by setMyListener.
     */
    inner class MyAdapter(private val myDataset: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        // 点击事件
        var listener : ((String,Int) -> Unit)? = null
        fun setMyListener(listener : (String,Int) -> Unit) {
            this.listener = listener
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var main_image: ImageView = view.findViewById(R.id.main_image)
            var del_btn: Button = view.findViewById(R.id.del_btn)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.weibo_photo_cell, parent, false)

            val displayMetrics = this@EditWeiboActivity.resources.displayMetrics
            val deviceWidth = displayMetrics.widthPixels

            val cellLayout = view.findViewById<ConstraintLayout>(R.id.item_cell)

            // 为没有 id 的子组件自动生成 id
            cellLayout.children.forEach {
                // ConstraintLayout links children through their ids, so a child without one gets a
                // generated id here.
                if (it.id == View.NO_ID) {
                    it.id = View.generateViewId()
                }
            }
            // 根据屏幕宽度自适应 cell 的高度
            cellLayout.maxHeight = (((deviceWidth.toFloat() - 6.0) / 3.0)).toInt()
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Positions past the end of the list are ignored, so a bind after the list has shrunk
            // leaves the cell as it is.
            if (position > myDataset.size - 1) {
                return
            }
            holder.del_btn.setOnClickListener {
                // The listener gets the row's current position, which moves up after a removal. A row
                // already being removed has none (a second tap during its removal), and is left alone.
                val i = holder.adapterPosition
                if (i != RecyclerView.NO_POSITION) listener?.invoke("un_select", i)
            }


            // Glide loads remote URLs and local file paths through the same call, so both kinds of
            // entry display the same way.
            Glide.with(this@EditWeiboActivity).load(myDataset[position]).into(holder.main_image)
        }
        override fun getItemCount() = myDataset.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title is set before super.onCreate so that the base class can pick it up while
        // building its bar.
        title = "编辑图文"
        super.onCreate(savedInstanceState)

        // With no id, or id 0, nothing is loaded and weiboObj stays null, so checkArticleData
        // later refuses with a toast.
        val id = intent.getIntExtra("id", 0)
        if (id != 0) {
            loadArticleData(id)
        }
    }

    private fun loadArticleData(id: Int) {
        println("loadArticleData(id : $id )")
        val url = "${Constraint.serverUrl}/plugins/api/user/front/news/$id"

        Fuel
            .get(url)
            .responseObject(ArticleRes.Deserializer()) { request, response, result ->
                val (data, error ) = result
                println(request)
                println(response)
                // Only a parsed body with code 200 and a non-null data field sets weiboObj. Any
                // other outcome is only printed, and the screen stays empty.
                if (data != null && error == null && data.code == 200) {
                    data.data?.let {
                        weiboObj = it
                    }
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The branch is chosen by resultCode alone, so any returning activity that uses this code
        // adds to the list.
        if (resultCode == NewPhotoSelectActivity.Result.selectPhoto) {
            val images = data!!.getStringArrayListExtra("images")
            println(images)
            images?.apply {
                if (size > 0) {
                    needUploadPhotoPathList.addAll(this)
                    // Example: 7 existing entries plus 5 picked makes 12, and the first 9 are
                    // kept: all 7 old ones and the first 2 new. slice returns a separate list, so
                    // clearing afterwards does not lose it.
                    if (needUploadPhotoPathList.size > 9) {
                        val firstNine = needUploadPhotoPathList.slice((0..8))
                        needUploadPhotoPathList.clear()
                        needUploadPhotoPathList.addAll(firstNine)
                    }

                    runOnUiThread {
                        findViewById<RecyclerView>(R.id.recycle_view).adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }
    /**
     * Checks run in order: empty text, then an unloaded article, then photos. With any photos
     * present, sending is passed to uploadCoverList. Otherwise the article is sent with an empty
     * image list.
     */
    private fun checkArticleData() {

        val text = findViewById<EditText>(R.id.weibo_text).text.toString()

        if (text.isEmpty()) {
            Tools.NewToast(this, "请输入一些文字")
            return
        }
        if (weiboObj == null) {
            Tools.NewToast(this, "数据错误")
            return
        }

        if (needUploadPhotoPathList.isNotEmpty()) {
            uploadCoverList(needUploadPhotoPathList)
            return
        }

        // The article has loaded: a null weiboObj was refused above.
        val weiboObjNonNull = weiboObj!!

        val newArticle = Article(
            id = weiboObjNonNull.id,
            content = "图文",
            summary = text,
            title = postTitle,
            type_id = weiboObjNonNull.type_id,
            image_list = arrayListOf()
        )

        postArticle(newArticle)
    }

    /**
     * Response envelope from the article endpoint, parsed with Gson by field name.
     */
    private data class ArticleRes (
            val code:   Int,
            val data:   Article?,
            val msg:    String
    ) {
        class Deserializer: ResponseDeserializable<ArticleRes> {
            override fun deserialize(content: String): ArticleRes {
                return Gson().fromJson(content, ArticleRes::class.java)
            }
        }
    }

    /**
     * Body sent by postArticle. Gson turns each property name into the JSON key, so renaming a
     * property changes the request. Unset fields go out with the defaults shown.
     */
    data class Article (
            val id:      Int,
            val content:    String,
            val sort:       Int = 0,
            val summary:    String = "",
            val title:      String = "",
            val type:       Int = 0,
            val type_id:    Int,
            val app_type:   Int = 1,
            val image_list: ArrayList<Cover>

    ) {
        class Deserializer: ResponseDeserializable<Article> {
            override fun deserialize(content: String): Article {
                return Gson().fromJson(content, Article::class.java)
            }
        }
    }

    /**
     * cover_url is the server-side path and full_cover_url the displayable URL; the loader shows
     * full_cover_url, and the upload step rebuilds cover_url from it.
     */
    data class Cover (
        val cover_url:      String,
        val full_cover_url: String
    ) {
        class Deserializer: ResponseDeserializable<Cover> {
            override fun deserialize (content: String): Cover {
                return Gson().fromJson(content, Cover::class.java)
            }
        }
    }

    // 上传封面列表
    private fun uploadCoverList(filePathList:ArrayList<String>, action: String="user.image.new.conver") {

        // Alert信息显示
        val bar = ProgressBar(this)
        // The spinner is wrapped in a centred row with bottom padding before being set as the
        // dialog view.
        val barLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(bar)
            setPadding(0, 0, 0, getDp2px(16))
        }
        val alert = AlertDialog.Builder(this)
            .setTitle("正在上传")
            .setMessage("图片正在上传，请稍后。")
            .setCancelable(false)
            .setView(barLayout)
            .create()
        // Not cancelable, so the dialog stays until one of the response branches below dismisses
        // it.
        runOnUiThread(Runnable(){
            alert.show()
        })

        val uploadFilePathList = ArrayList<String>()
        val covers = arrayListOf<Cover>()

        filePathList.forEach {
            // Entries containing "http" count as already on the server. Their stored path is the
            // URL with the serverUrl prefix removed. If that prefix doesn't match, the full URL is kept
            // as cover_url.
            if (it.contains("http")) {
                // Example: serverUrl followed by "/img/a.jpg" becomes "/img/a.jpg".
                val converPath = it.removePrefix(Constraint.serverUrl)

                val coverObj = Cover(converPath, it)
                covers.add(coverObj)
            } else {
                uploadFilePathList.add(it)
            }
        }

        // When every entry is already remote, no request is made and the article is posted
        // straight away with the remote covers only.
        if (uploadFilePathList.isEmpty()) {
            alert.dismiss()
            val weiboObjNonNull = weiboObj!!

            val newArticle = Article(
                    id = weiboObjNonNull.id,
                    content = "图文",
                    summary = findViewById<EditText>(R.id.weibo_text).text.toString(),
                    title = postTitle,
                    type_id = weiboObjNonNull.type_id,
                    image_list = covers
            )
            postArticle(newArticle)
            return
        }

        // One request carries the action field plus one file part per local path, each labelled
        // image/jpeg.
        val uploadUrl = "${Constraint.serverUrl}/api/common/file/user/image/upload?token=$TOKEN"
        val request = Fuel.upload(uploadUrl)
        request.add(InlineDataPart(action, "action"))
        uploadFilePathList.map {
            request.add(FileDataPart(File(it), contentType = "image/jpeg"))
        }
        request.requestProgress { _, _ ->
        }
        .responseObject(UploadActivity.Upload.Deserializer(), fun (_, _, result) {

            val (data, err) = result
            // The request only counts as successful when it parsed, reported no error and its ok
            // flag is set. The returned list is then turned into covers from each item's url and
            // fullurl.
            if (data != null && err == null && data.ok) {
                alert.dismiss()

                val lists = data.data

                if (lists != null) {
                    // Remote covers come first and newly uploaded ones follow. The order
                    // sent can therefore differ from the on-screen order, for example [local,
                    // remote] becomes [remote, uploaded].
                    covers.addAll(lists.map { Cover(it.url, it.fullurl) })
                    val weiboObjNonNull = weiboObj!!

                    val newArticle = Article(
                        id = weiboObjNonNull.id,
                        content = "图文",
                        summary = findViewById<EditText>(R.id.weibo_text).text.toString(),
                        title = postTitle,
                        type_id = weiboObjNonNull.type_id,
                        image_list = covers
                    )

                    postArticle(newArticle)
                } else {
                    println(data)
                    this.toast("Post保存封面失败，检查代码")
                }
            } else {
                alert.dismiss()
                println(data)
                this.toast("Post保存封面失败")
            }
        })
    }

    // 显示提示框，可选带进度条
    private fun showAlert(title:String = "提示",
                          message:String = "",
                          showProgressBar:Boolean = true,
                          cancelable:Boolean = false):AlertDialog {

        // Alert信息显示
        val alert = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .create()

        if (showProgressBar) {
            val bar = ProgressBar(this)

            val barLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                addView(bar)
                setPadding(0, 0, 0, getDp2px(16))
            }

            alert.setView(barLayout)
        }

        runOnUiThread(Runnable(){
            alert.show()
        })

        return alert
    }

    // 通知更新: tells the opening screen that the post changed
    private fun update(tag: String, data: ArrayList<Any>) = setResult(RESULT_OK)

    private fun close() = finish()

    // 发送文章
    fun postArticle(obj: Article) {

        val alert = showAlert(title = "发送文章中", message = "正在发送文章，请稍后。")

        val uploadUrl = "${Constraint.serverUrl}/plugins/api/user/new/news?token=$TOKEN"

        // Json body
        val gson = Gson()
        // The whole Article, including id and image_list, is serialised as the request body.
        val jsonStr = gson.toJson(obj)

        val request = Fuel.post(uploadUrl).jsonBody(jsonStr)

        request
            .responseObject(SendWeiboActivity.SimpleData.Deserializer(), fun (_, _, result) {
                val (data, err) = result
                println(data)

                if (err == null && data != null && data.ok) {
                    alert.dismiss()

                    this.toast("动态发布成功")

                    // 通知更新mainactivity
                    update("SendWeiboActivity", ArrayList())
                    close()

                } else {
                    alert.dismiss()
                    this.toast("动态上传失败")
                }
            })
    }
}

/**
 * File-private short toast used by the response callbacks of uploadCoverList and postArticle.
 */
private fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
