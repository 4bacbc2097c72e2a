package com.brilano.sphereviewapp.Activity.manager.gallery

import android.app.AlertDialog
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools

import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class PhoneVideoSelectActivity : NavigationActivity() {
    /**
     * Shared with the adapter as its data list. It holds content URI strings on Android Q and
     * later and file paths below that, and is filled once on the UI thread after the background
     * query.
     */
    var allVideoPathList = ArrayList<String>()
    /**
     * Position of the single chosen video, or -1 when nothing is chosen. The cell checkboxes
     * toggle it, and finishSelect and onBindViewHolder read it.
     */
    var selectIndex = -1
    /**
     * Pairs of grid position and local path recorded by showDidSelect. The path is empty when a
     * plain path did not exist.
     */
    private var selectedPhotoIndexIDList = ArrayList<Pair<Int, String>>()

    companion object Result {
        // Result code passed to setResult when a video is returned.
        val SelectVideo = 783
        // The JvmName annotations here and on the next line give this getter and getSelectVideo
        // distinct JVM names, since both would otherwise be named getSelectVideo.
        @get:JvmName("selectVideoOf") val selectVideo get() = SelectVideo
        @JvmName("selectVideoCode") fun getSelectVideo() = SelectVideo
    }

    /**
     * Read from the "Result" intent extra in onCreate; it is 0 when the extra is absent.
     */
    private var callbackType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_photo_activity)
        // initUI and initRecycleView run before the load thread starts, so the adapter already
        // exists when the background results are posted and notifyDataSetChanged reaches it.
        initUI()
        initRecycleView()
        // This catch only covers Errors raised while creating or starting the thread. Anything
        // thrown inside run happens on the new thread and is not caught here.
        try {
            (object : Thread() {
                override fun run() {
                    super.run()
                    // Runs off the UI thread because the media query can be slow. The adapter
                    // holds this same list object, so it is filled and notified on the UI thread.
                    val videos = getPhoneVideos()
                    runOnUiThread {
                        allVideoPathList.addAll(videos)
                        findViewById<RecyclerView>(R.id.recycle_view).adapter?.notifyDataSetChanged()
                    }
                }
            }).start()
        } catch (e: Error) {
            println(e)
        }
        callbackType = intent.getIntExtra("Result", 0)
    }

    private fun initUI() {
        // 透明状态栏
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView: View = window.decorView
            val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        // On M and later this assignment replaces the flags set above. Content stays full screen
        // with dark status bar icons, but LAYOUT_STABLE is not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // 标题栏文字设置
        var maintitleBar = findViewById<TitleBar>(R.id.title_bar)
        maintitleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        maintitleBar.setLeftTextColor(Color.WHITE)
        maintitleBar.setTitleColor(Color.BLACK)
        maintitleBar.setActionTextColor(Color.parseColor("#007aff"))
        maintitleBar.setLeftImageResource(R.drawable.back_icon_blue)
        maintitleBar.setLeftText("返回")
        maintitleBar.setTitle("选择照片")
        maintitleBar.setDividerColor(Color.GRAY)
        // The left button closes the screen without setting a result.
        maintitleBar.setLeftClickListener {
            finish()
        }
        maintitleBar.setActionTextColor(Color.parseColor("#007aff"))
        // The text action calls finishSelect, the only place in this class that calls setResult.
        maintitleBar.addAction(object : TitleBar.TextAction("完成") {
            override fun performAction(view: View) {
                finishSelect()
            }
        })
    }

    /**
     * Builds a dialog that is not cancelable by default and can hold a centered spinner with 16 dp
     * bottom padding. show is posted through runOnUiThread so callers on any thread can use it,
     * and the dialog is returned so the caller can dismiss it when its work ends.
     */
    private fun showAlert(title: String = "提示", message: String = "", showProgressBar: Boolean = true, cancelable: Boolean = false): AlertDialog {
        var alertDialog = AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(cancelable).create()
        if (showProgressBar) {
            val progressBar = ProgressBar(this)
            val ll = LinearLayout(this)
            ll.orientation = LinearLayout.HORIZONTAL
            ll.gravity = Gravity.CENTER //设置对其方式
            ll.addView(progressBar)
            ll.setPadding(0, 0, 0, getDp2px(16))
            alertDialog?.setView(ll)
        }
        runOnUiThread(object : Runnable {
            override fun run() {
                alertDialog?.show()
            }
        })
        return alertDialog
    }

    /**
     * With nothing selected it shows a toast and stays open. An existing file path is returned at
     * once. A content URI is first copied into MY_CACHE_PATH as upload_tmp_<uuid>.mp4, so the
     * returned "url" is a file path in both branches.
     */
    fun finishSelect() {
        val id = selectIndex
        if (id == -1) {
            Tools.NewToast(this, "还没有选择内容")
            return
        }
        var path = this.allVideoPathList[id]
        var ref = ""
        // The random UUID names the cache file so repeated selections do not overwrite an earlier
        // copy. Every later step rebuilds the same name from it.
        val uid  = UUID.randomUUID().toString()
        if (path.contains("content://")) {
            val alert = showAlert("正在复制视频到缓存", "请稍等片刻。")
            // The copy runs in a TimerTask started 500 ms later on the timer's own thread. This
            // keeps the streaming off the UI thread while the spinner dialog is shown.
            val task = object : TimerTask() {
                override fun run() {
                    try {
                        val uri = Uri.parse(path)
                        val ins = contentResolver.openInputStream(uri)
                        val file = File(MY_CACHE_PATH + "/upload_tmp_" + uid + ".mp4")
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        // A null stream from the resolver is treated as a failure and handled by
                        // the catch below. By this point the empty file has already been created.
                        if (ins == null) {
                            throw Exception("IO Error")
                        }
                        // Streams the video into the file instead of holding it in memory.
                        file.outputStream().use { ins.copyTo(it) }
                        ins.close()
                        ref = file.absolutePath
                    } catch (error: Exception) {
                        val file = File(MY_CACHE_PATH + "/upload_tmp_" + uid + ".mp4")
                        if (file.exists()) {
                            file.delete()
                        }
                        runOnUiThread { Tools.NewToast(this@PhoneVideoSelectActivity, "文件读写错误") }
                        return
                    } finally {
                        // The finally block runs on success and failure alike. It dismisses the
                        // dialog on the UI thread, then waits 400 ms on a second timer before
                        // checking the file.
                        runOnUiThread {
                            alert.dismiss()
                            val timer = Timer("check cache file", false)
                            val emitTask = object : TimerTask() {
                                override fun run() {
                                    this@PhoneVideoSelectActivity.runOnUiThread {
                                        val files = File(MY_CACHE_PATH + "/upload_tmp_" + uid + ".mp4")
                                        // The result is only sent when the copy exists and is
                                        // non-empty, so a zero-length copy never returns.
                                        if (files.exists() && files.length() > 0) {
                                            val intent = Intent()
                                            intent.putExtra("url", MY_CACHE_PATH + "/upload_tmp_" + uid + ".mp4")
                                            setResult(Result.SelectVideo, intent)
                                            finish()
                                        }
                                    }
                                }
                            }
                            timer.schedule(emitTask, 400)
                        }
                    }
                }
            }
            var timer = Timer("copy to chache", false)
            timer.schedule(task, 500)
        } else {
            // Entries without the URI prefix are file paths. If the file is missing, nothing
            // happens and the activity stays open.
            if (File(path).exists()) {
                ref = path
                val intent = Intent()
                intent.putExtra("url", ref)
                setResult(Result.SelectVideo, intent)
                finish()
            }
        }
    }

    fun initRecycleView() {
        val gridLayoutManager = GridLayoutManager(this, 3)

        val adapter = MyAdapter(allVideoPathList)
        // Dispatches adapter events by key. "did_select" runs showDidSelect on a new thread
        // because it may copy a file, and "un_select" runs showUnSelect directly. "perview" opens
        // VideoPlayerActivity with the entry's path or URI as "url". Other keys, such as the
        // adapter's "open", fall through with no effect.
        adapter.setMyListener { key, idx ->
            if (key == "did_select") {
                (object: Thread() {
                    override fun run() {
                        super.run()
                        showDidSelect(idx)
                    }
                }).start()
            }
            if (key == "un_select") {
                showUnSelect(idx)
            }
            if (key == "perview") {
                runOnUiThread {
                    val intent = Intent(this, VideoPlayerActivity::class.java)
                    intent.putExtra("url", allVideoPathList[idx])
                    Tools.startActivityForResult(false, this, intent)
                }
            }
        }

        val recycleView = findViewById<RecyclerView>(R.id.recycle_view)
        recycleView.setHasFixedSize(true)
        recycleView.layoutManager = gridLayoutManager
        recycleView.adapter = adapter
        recycleView.addItemDecoration(EvenItemDecoration())
    }

    /**
     * A content URI is copied into MY_CACHE_PATH as panno_upload_tmp_<uuid>.jpg, while an existing
     * file path is kept as it is. The pair is then recorded in selectedPhotoIndexIDList and the
     * position is marked in the adapter's selectedIndexList. The copy happens inline, which is why
     * the caller runs this on a worker thread. A null stream returns early, leaving the empty file
     * and recording nothing.
     */
    fun showDidSelect(idx: Int) {
        val path = allVideoPathList[idx]
        var ref = ""
        val uid  = UUID.randomUUID().toString()
        if (path.contains("content://")) {
            val uri = Uri.parse(path) ?: return
            val ins = contentResolver.openInputStream(uri)
            val file = File(MY_CACHE_PATH + "/panno_upload_tmp_" + uid + ".jpg")
            if (!file.exists()) {
                file.createNewFile()
            }
            if (ins == null) {
                return
            }
            file.outputStream().use { ins.copyTo(it) }
            ins.close()
            ref = file.absolutePath
        } else {
            if (File(path).exists()) {
                ref = path
            }
        }

        // The list and adapter updates are posted to the UI thread because this method runs on a
        // worker thread.
        runOnUiThread {
            selectedPhotoIndexIDList.add(Pair(idx, ref))
            val recycleView = findViewById<RecyclerView>(R.id.recycle_view)
            val adapter = recycleView.adapter as MyAdapter
            adapter.selectedIndexList.add(idx)
            adapter.notifyItemChanged(idx)
        }
    }

    /**
     * Only the first recorded pair is checked. With pairs for positions 4 then 7, un-selecting 7
     * does nothing, while un-selecting 4 removes it and redraws every row.
     */
    fun showUnSelect(idx: Int) {
        // 只比较第一项
        val target: Pair<Int, String>? = selectedPhotoIndexIDList.firstOrNull()
        if (target != null && target.first == idx) {
            selectedPhotoIndexIDList.remove(target)
            runOnUiThread {
                val recycleView = findViewById<RecyclerView>(R.id.recycle_view)
                recycleView.stopScroll()
                val adapter = recycleView.adapter as MyAdapter
                adapter.selectedIndexList.remove(idx)
                adapter.notifyDataSetChanged()
            }
        }
    }

    inner class MyAdapter(private val myDataset: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        var datas = ArrayList<String>()

        /**
         * Holds positions that showDidSelect marks and showUnSelect clears.
         */
        var selectedIndexList = ArrayList<Int>()

        init {
            // datas receives the same list object as myDataset, so the activity's later addAll
            // appears here once notifyDataSetChanged is called.
            datas = myDataset
        }

        /**
         * Callback that receives an event key and a position. It is null until setMyListener is
         * called, and invoke is skipped while it is null.
         */
        var listener: ((type: String, idx: Int) -> Unit)? = null
        fun setMyListener(listener: (String, Int) -> Unit) {
            this.listener = listener
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var main_image: ImageView = view.findViewById(R.id.main_image)
            var check_box: CheckBox = view.findViewById(R.id.check_box)
        }

        // 创建ViewHolder实例
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.new_phone_photo_cell, parent, false)
            val width = resources.displayMetrics.widthPixels
            val cell = v.findViewById<ConstraintLayout>(R.id.root_view)
            for (view in getChildren(cell)) {
                // Each child without an id gets a generated unique one so the ConstraintLayout can
                // refer to it.
                if (view.id == View.NO_ID) {
                    view.id = View.generateViewId()
                }
            }
            // Caps each cell's height at a third of the screen width after removing 6 px. For
            // example, a 1080 px wide screen gives (1080 - 6) / 3 = 358 px, and the 6 px equals
            // the 1 px left and right offsets on each of three columns.
            cell.maxHeight = ((width - 3 * 2) / 3f).toInt()
            return MyViewHolder(v)
        }

        // 用于对recycle中的item的数据赋值
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Guards against positions past the end of the shared list.
            if (position > datas.size - 1) {
                return
            }
            if (selectedIndexList.contains(position)) {
                holder.check_box.isChecked = true
                holder.view.setOnClickListener(null)
            } else {
                holder.check_box.isChecked = false
                holder.view.setOnClickListener {
                    listener?.invoke("open", position)
                }
            }
            // Glide loads a thumbnail from the string, which may be a file path or a content URI.
            Glide.with(this@PhoneVideoSelectActivity).load(datas[position]).into(holder.main_image)
            // This overrides the checked state set above, so only selectIndex decides which
            // checkbox is checked, and at most one cell is checked.
            holder.check_box.isChecked = position == selectIndex

            // Tapping the checked cell's box clears selectIndex to -1, and tapping another cell's
            // box moves the selection there. The full redraw is posted 300 ms later through a
            // timer and runOnUiThread, so the previously checked box becomes unchecked.
            holder.check_box.setOnClickListener {
                if (selectIndex == position) {
                    selectIndex = -1
                } else {
                    selectIndex = position
                }
                val timer = Timer("refresh", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            notifyDataSetChanged()
                        }
                    }
                }, 300)
            }

            // Replaces the click listeners set above, so a tap on any cell always sends "perview".
            holder.view.setOnClickListener {
                listener?.invoke("perview", position)
            }
        }

        // 返回数据源的长度
        override fun getItemCount(): Int {
            return datas.size
        }
    }

    /**
     * Adds 1 px on every side of each cell, plus 39 dp below the last item so it does not sit
     * flush with the bottom edge.
     */
    inner class EvenItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.left = 1
            outRect.right = 1
            outRect.top = 1
            outRect.bottom = 1

            val wrappedAdapterPosition = parent.getChildAdapterPosition(view)
            val count = parent.adapter!!.itemCount

            if (wrappedAdapterPosition == count - 1) {
                outRect.bottom = getDp2px(39)
            }
        }
    }

    /**
     * On Q and later it queries only "video/mp4" rows, newest modification first, and builds a
     * content URI for each id. For example, id 42 becomes EXTERNAL_CONTENT_URI followed by "/42".
     * A null cursor yields an empty list, and below Q the method returns getAllMedia's file paths
     * instead.
     */
    private fun getPhoneVideos(): ArrayList<String> {
        val videoList = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID),
                "mime_type=?",
                arrayOf("video/mp4"),
                "date_modified desc"
            )

            if (cursor == null) {
                return videoList
            }

            // 遍历所有视频的uri
            if (cursor.moveToFirst()) {
                do {
                    val id =
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                    val path = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                    ).toString()
                    videoList.add(path)
                } while (cursor.moveToNext())
            }
            cursor.close()
        } else {
            return getAllMedia()
        }
        return videoList
    }

    /**
     * Reads the DATA column, a file path, from every row of the external video table, with no
     * filter and the provider's default order. Any exception while reading is printed and the
     * paths read so far are returned.
     */
    fun getAllMedia(): ArrayList<String> {
        val videoItems = ArrayList<String>()
        val projection = arrayOf(
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME
        )

        val cursor = contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        cursor?.let {
            try {
                it.moveToFirst()
                do {
                    val path = it.getString(it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                    videoItems.add(path)
                } while (it.moveToNext())
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()  // 处理异常
            }
        }

        return videoItems
    }
}
