/*
 * Uploads a list of local photos to a server one at a time, then registers all of them in a single
 * batch request and finally publishes a project under the name passed in the intent. A click on
 * the upload button starts uploadPhotos(0) and a Timer that copies the shared currentIndex and
 * currentProgress onto the progress bar of the matching list cell. Each successful upload callback
 * starts the next upload. After the last photo, the Timer is cancelled and the chain moves on to
 * batchUploadAll, then releaseProject, then a result dialog. A failure at any step goes through
 * errorHandle, which clears the collected results and re-enables the button so the whole sequence
 * can start again from photo 0.
 */
package com.brilano.sphereviewapp.Activity

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment

import java.io.File
import java.util.Timer
import java.util.TimerTask

class UploadActivity : NavigationActivity() {

    /**
     * Created anew on each button click and cancelled once the last photo has uploaded.
     */
    var timer: Timer? = null

    /**
     * Written by the request-progress callback of the running upload and read by the Timer task,
     * so the Timer always draws progress onto the cell of the photo currently in flight.
     */
    var currentIndex = 0

    /**
     * Percentage from 0 to 100 for the photo at currentIndex, overwritten on every progress
     * callback.
     */
    var currentProgress: Int = 0

    var postion = 0

    /**
     * Replaced in onCreate by the intent list, and the same list object is handed to the adapter,
     * so list positions equal upload indices.
     */
    var photo_paths = ArrayList<String>()

    private var photo_names = ArrayList<String>()

    private var project_name = ""

    /**
     * Starts the whole upload chain; the button is disabled here and re-enabled only by
     * errorHandle, so a second chain cannot overlap the first.
     */
    private val upoloadBtnHandle =
        View.OnClickListener {

            val progressBar: ProgressBar =
                findViewById(R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            uploadPhotos()
            it.isEnabled = false

            // periodically mirror the upload progress onto the current cell
            timer = Timer()
            // Runs on the Timer's own thread. findViewByPosition returns null for a cell that is
            // not laid out, so the safe calls skip off-screen photos.
            val task = object : TimerTask() {
                override fun run() {
                    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView1)
                    val cell = recyclerView.layoutManager?.findViewByPosition(currentIndex)
                    val progressBar =
                        cell?.findViewById<ProgressBar>(R.id.progress)
                    progressBar?.progress = currentProgress
                }
            }

            // No initial delay, then every 300 ms until timer.cancel() in uploadPhotos.
            timer?.schedule(task, 0, 300)
        }

    /**
     * One entry per successfully uploaded photo, in upload order. batchUploadAll reads it and
     * errorHandle empties it.
     */
    var uploadeds = ArrayList<uploadData>()


    /**
     * The intent must carry photo_paths, photo_names and project_name; the !! calls throw if any
     * is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upload_activity)
        initUI()

        photo_paths = intent.getStringArrayListExtra("photo_paths")!!

        photo_names = intent.getStringArrayListExtra("photo_names")!!

        project_name = intent.getStringExtra("project_name")!!


        println(photo_names)
        println(photo_paths)
        println(project_name)

        val projectNameText: TextView = findViewById(R.id.project_name)
        projectNameText.text = "当前项目: $project_name"

        val totalText: TextView = findViewById(R.id.total)
        totalText.text = "总共: ${photo_paths.size}张"


        val currentText: TextView = findViewById(R.id.current)
        currentText.text = "未上传"

        //准备数据
        val mAdapter = MyAdapter(photo_paths)


        //创建并设置Adapter
        val layoutManager =
            ScrollSpeedLinearLayoutManger(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView1)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter

        //设置item之间的间隔
        val space: Int = HomeFragment.dp2px(10F)
        // The space and column values are passed in, but the decoration applies a fixed 20-pixel
        // margin.
        recyclerView.addItemDecoration(EvenItemDecoration(space, 2))

        findViewById<Button>(R.id.upload_btn).setOnClickListener(upoloadBtnHandle)


    }


    // Adapter
    inner class MyAdapter(private val myDataset: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        /**
         * Stored through setMyListener but never invoked by the adapter itself.
         */
        var listener: ((Int) -> Unit)? = null

        var datas = ArrayList<String>()

        fun setMyListener(listener: (Int) -> Unit) {
            this.listener = listener
        }

        init {
            datas = myDataset
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.upload_viewpage_cell, parent, false)
            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            //position 从零开始
            holder.textview.text = "" + (position + 1)

            // The label is set first, so a position beyond the data still shows its number but
            // gets no image.
            if (position > datas.size - 1) return

            Glide.with(this@UploadActivity)
                .load(datas[position])
                .into(holder.imageview)

        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = datas.size

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            var textview: TextView = view.findViewById(R.id.title)
            var imageview: ImageView = view.findViewById(R.id.imageView)
            var progress: ProgressBar = view.findViewById(R.id.progress)

        }

        fun setData(datas: ArrayList<String>) {
            this.datas = datas
        }
    }

    /**
     * Layout manager whose smooth scrolls centre the target item instead of just bringing it into
     * view.
     */
    inner class ScrollSpeedLinearLayoutManger(private var context: Context) :
        LinearLayoutManager(context) {

        private var _contxt: Context = context

        override fun smoothScrollToPosition(
            recyclerView: RecyclerView?,
            state: RecyclerView.State?,
            position: Int
        ) {
            // startSmoothScroll replaces the default scroller that super just started, so the
            // centring scroller is the one that runs.
            super.smoothScrollToPosition(recyclerView, state, position)
            val recyclerViewContext = recyclerView!!.context
            val smoothScroller = CenterSmoothScroller(recyclerViewContext)
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }

        // scrolls the target item to the center of the list
        inner class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // Moves the view so its centre meets the box centre. For example, with a box from
                // 0 to 1000 and a view from 100 to 300, the result is 500 − 200 = 300 pixels.
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }

    }

    inner class EvenItemDecoration(private val space: Int, private val column: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Every item gets 20 pixels on both sides, so two neighbours end up 40 pixels apart.
            outRect.left = 20
            outRect.right = 20
        }

    }

    //return: Upload Object
    data class Upload(val code: Int, val msg: String, val data: List<uploadData>) {
        /**
         * Not read anywhere in this class; the success checks below compare codes directly.
         */
        val ok get() = code == 200
        class Deserializer : ResponseDeserializable<Upload> {
            override fun deserialize(content: String): Upload = Gson().fromJson(
                content,
                Upload::class.java
            )
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to the property names. Only url and thumburl
     * are used later, in batchUploadAll.
     */
    data class uploadData(val url: String, val fullurl: String, val thumburl: String, var fullthumburl: String) {
        class Deserializer : ResponseDeserializable<uploadData> {
            override fun deserialize(content: String): uploadData = Gson().fromJson(
                content,
                uploadData::class.java
            )
        }
    }

    data class Uploaded(val code: Int, val msg: String) {
        class Deserializer : ResponseDeserializable<Uploaded> {
            override fun deserialize(content: String): Uploaded = Gson().fromJson(
                content,
                Uploaded::class.java
            )
        }
    }

    // ---------------------------------------------------------------

    fun uploadPhotos(index: Int = 0) {

        // Index 0 must exist, so an empty photo_paths throws as soon as the first upload starts.
        val imagePath: String = photo_paths[index]

        val file = File(imagePath)

        // A multipart request with an inline "action" part plus the image file sent as image/jpeg.
        Fuel.upload("${Constraint.serverUrl}/api/common/file/user/image/upload?token=${TOKEN!!}")
            .add(InlineDataPart("image.user.pano", "action"))
            .add { FileDataPart(file, contentType = "image/jpeg") }
            .requestProgress { readBytes, totalBytes ->
                currentIndex = index
                // For example, 150 of 600 bytes read gives 0.25 × 100 = 25.
                currentProgress = (readBytes / totalBytes.toFloat() * 100).toInt()
            }
            .responseObject(Upload.Deserializer()) { request, response, result ->

                val (upload, error) = result

                if ((error != null) || (upload == null)) {
                    println("上传照片出错， 请重试。")

                    runOnUiThread {
                        Toast.makeText(this, "上传照片出错， 请重试。", Toast.LENGTH_LONG).show()
                    }

                    errorHandle()

                } else {

                    // Only the first returned entry is kept per photo; an empty data list throws
                    // here.
                    uploadeds.add(upload.data.first())
                    println(upload.data)

                    val current = index + 1

                    //如果是最后一张, 开始批量上传
                    if (current >= photo_paths.size) {  //上传结束
                        println("upload finish...")

                        this.runOnUiThread {
                            val currentText: TextView = findViewById(R.id.current)
                            currentText.text = "已上传: ${current}张"
                        }

                        // The Timer stops before the batch step, so the last cell keeps whatever
                        // progress value was drawn last.
                        timer?.cancel()
                        batchUploadAll()
                    } else {  //不是最后一张, 继续上传
                        this.runOnUiThread {
                            val currentText: TextView = findViewById(R.id.current)
                            currentText.text = "已上传: ${current}张"

                            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView1)
                            recyclerView.smoothScrollToPosition(current)
                        }

                        // Recursing from inside the response callback makes the uploads strictly
                        // sequential: photo n+1 is sent only after photo n has succeeded.
                        uploadPhotos(current)
                        println("start upload next " + current)
                    }
                }
            }
    }

    fun batchUploadAll() {
        println("::==> start batch upload all")

        if (uploadeds.isEmpty()) {
            println("没有上传成功的文件")
            return
        }

        val size = uploadeds.size

        // JSON is assembled by hand. With two results it becomes "[", object 0, ",", object 1,
        // "]", because the comma is skipped after the last index. Titles come out as "00", "01",
        // and so on, so index 12 gives "012".
        var upload_objects = "[\n"

        for (i in 0 until size) {
            val item: uploadData = uploadeds[i]
            val object_str =
                "  {\n" +
                        "    \"pic_url\": \"${item.url}\"" +
                        "," +
                        "    \"thumb_image_url\": \"${item.thumburl}\"" +
                        "," +
                        "    \"title\": \"0${i}\"" +
                        "  }\n"

            upload_objects += object_str

            if (i == uploadeds.size - 1) {
                break
            } else {
                upload_objects += ","
            }
        }

        upload_objects += "]\n"
        println(upload_objects)

        // The JSON text is sent as the raw body, with headers declaring JSON in both directions.
        Fuel.post("${Constraint.serverUrl}/api/user/batchuploadpanotemps?token=${TOKEN!!}")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .body(upload_objects)
            .responseObject(Uploaded.Deserializer()) { request, response, result ->

                val (uploaded, error) = result
                if ((error != null) || (uploaded == null)) {
                    println("批量上传失败0")
                    errorHandle()
                } else {
                    // 100 is the only success code. Other codes are logged and reset the state so
                    // the user can retry; no release follows.
                    if (uploaded.code != 100) {
                        println("批量上传失败1")
                        errorHandle()
                    } else {
                        println("批量上传成功")
                        releaseProject()
                    }
                }
        }
    }

    private fun releaseProject() {

        val parameters = listOf(
            "pano_name" to project_name
        )

        // Publishes the project by name. The response reuses the code/msg shape, where 100 means
        // success.
        Fuel.post("${Constraint.serverUrl}/api/userwalkpano/panos?token=${TOKEN!!}", parameters)
            .responseObject(Uploaded.Deserializer()) { request, response, result ->

                val (uploaded, error) = result

                if ((error == null) && (uploaded != null)) {
                    println(uploaded)

                    if (uploaded.code == 100) {
                        println("发布成功")
                        Succeed()
                    } else {
                        println("发布失败")
                        errorHandle()
                        Fail()
                    }
                } else {
                    // A network error or an empty reply fails the same way.
                    errorHandle()
                    Fail()
                }
        }
    }

    /**
     * Called from network callbacks. Only uploadeds is cleared outside the UI thread; view work is
     * posted to the main thread.
     */
    fun errorHandle() {
        uploadeds.clear()
        this.runOnUiThread {

            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView1)
            recyclerView.smoothScrollToPosition(0)

            val count = photo_paths.size
            // Only cells that are currently laid out come back non-null, so off-screen cells keep
            // their old progress values.
            for (i in 0 until count) {
                val cell =
                    findViewById<RecyclerView>(R.id.recyclerView1).layoutManager?.findViewByPosition(i)
                val progressBar: ProgressBar? = cell?.findViewById(R.id.progress)
                progressBar?.progress = 0
            }

            val btn: Button =
                findViewById(R.id.upload_btn)
            btn.isEnabled = true
        }
    }

    private fun Succeed() {
        Dialog()
    }

    private fun Fail() {
        Dialog(1)
    }

    /**
     * Type 0 builds the success dialog and type 1 the failure dialog; any other value shows a
     * dialog with only the button.
     */
    private fun Dialog(type: Int = 0) {
        val builder = AlertDialog.Builder(this)

        when (type) {
            0 -> {
                builder.setTitle("发布项目成功")
                builder.setMessage("已经成功上传所有照片并发布项目。")
            }
            1 -> {
                builder.setTitle("发布项目失败")
                builder.setMessage("发布项目失败，请稍后再试。")
            }
        }

        builder.setPositiveButton(
            "好的"
        ) { _, _ ->

            if (type == 0) {
                // Only success closes the screen with RESULT_CLOSE. After a failure the button
                // just dismisses the dialog, and the activity stays open for a retry.
                setResult(RESULT_CLOSE)
                finish()
            }
        }

        // Posted to the main thread because Dialog is reached from network response callbacks.
        this.runOnUiThread {
            builder.show()
        }
    }


    //-----------------------
    private fun initUI() {

        // KitKat alone gets a translucent status bar. Lollipop and later instead draw a
        // transparent status bar over a layout that extends beneath it.
        if (hasKitKat() && !hasLollipop()) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            val window = this.window
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        // On M and later this assignment replaces the flags set above, so LAYOUT_STABLE is dropped
        // and only the light status bar and fullscreen layout remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        val titleBar: TitleBar = this.findViewById(R.id.title_bar)


        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.leftTextColor = Color.WHITE;
        titleBar.titleColor = Color.BLACK;
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.setLeftImageResource(R.drawable.ic_back_icon)
        titleBar.leftText = "返回"
        titleBar.title = "上传"
        titleBar.dividerColor = Color.GRAY
        titleBar.setLeftClickListener(View.OnClickListener { finish()  })

    }

    override fun onStart() {
        super.onStart()

        // This Timer and task are built but never scheduled, so run never executes.
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView1)
                val cell = recyclerView.layoutManager?.findViewByPosition(0)
                val progressBar = cell?.findViewById<ProgressBar>(R.id.progress)
                progressBar?.progress = 80
            }
        }

    }

    override fun onResume() {
        super.onResume()


    }


}
