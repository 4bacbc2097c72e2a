/*
 * Shows the device's JPEG, PNG and BMP images in a three-column grid and returns the paths the
 * user ticks to the calling activity. onCreate starts a background thread that queries MediaStore
 * and hands the paths to the UI thread, which fills the list shared with MyAdapter. Check box taps
 * reach the activity through the adapter's listener: a pick is resolved to a file path off the UI
 * thread and then recorded on it, and an unpick is removed directly. finish() always sends the
 * recorded paths back as the "images" extra, using the "Result" extra as the result code.
 */
package com.brilano.sphereviewapp.Activity._new

import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.R

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID

class NewPhotoSelectActivity : NavigationActivity() {
    /**
     * This is the same list object that MyAdapter receives as its data. getPhoneImages queries on a
     * background thread and fills it on the UI thread, together with notifyDataSetChanged.
     */
    private var allPhotoPathList: ArrayList<String> = ArrayList()
    /**
     * Pairs of grid position and resolved file path, in the order they were picked. Entries are
     * only added inside runOnUiThread and removed from click handling, so the list is touched only
     * on the UI thread.
     */
    private var selectedPhotoIndexIDList = ArrayList<Pair<Int, String>>()

    companion object Result {
        const val selectPhoto = 673
        const val selectCover = 786
        // The getters just return the two constants; nothing in this class reads them.
        fun getSelectPhoto() = selectPhoto
        fun getSelectCover() = selectCover
    }


    private var countLimit = 0
    private var callbackType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_photo_activity)

        // A limit of 0, which is also the default when the extra is absent, means there is no cap.
        countLimit = intent.getIntExtra("Limit", 0)

        initUI()
        initRecycleView()

        // The catch covers only an Error thrown while the thread is created or started; anything
        // thrown inside run() happens on the new thread and is not caught here.
        try {
            val thread: Thread = object : Thread() {
                override fun run() {
                    super.run()
                    getPhoneImages()
                }
            }
            thread.start()
        } catch (e: Error) {
            println(e)
        }
        // Read after the query thread has started; finish() uses it as the result code.
        callbackType = intent.getIntExtra("Result", 0)
    }

    private fun initUI() {
        // KitKat only gets a translucent status bar. Lollipop and later draw a fully transparent
        // bar themselves and lay the content out beneath it.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
            }
        }
        val apiVersion = Build.VERSION.SDK_INT
        if (apiVersion >= Build.VERSION_CODES.M) {
            // 将状态栏字体颜色改成暗色
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        val titleBar = findViewById<com.brilano.sphereviewapp.TitleBar>(R.id.title_bar)
        // In parseColor's eight-digit form the first byte is alpha, so 00 makes the title bar
        // background fully transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        // Both the action text and the back button call finish(), so either one returns the
        // current selection.
        titleBar.addAction(object : com.brilano.sphereviewapp.TitleBar.TextAction("完成") {
            override fun performAction(v: View) {
                finish()
            }
        })
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回")
        titleBar.setTitle("选择照片")
        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener(View.OnClickListener {
            finish()
        })
    }

    fun initRecycleView() {
        val layoutManager = GridLayoutManager(this, 3)
        val adapter = MyAdapter(allPhotoPathList)

        // The adapter decides between did_select and un_select from its own selectedIndexList at
        // the moment of the tap.
        adapter.setMyListener { action, position ->
            if (action == "did_select") {
                // The image is read and copied off the UI thread; showDidSelect posts its list and
                // adapter changes back to it.
                Thread(Runnable {
                    showDidSelect(position)
                }).start()
            }
            // Unselecting does no I/O, so it runs directly on the click thread, which is the UI
            // thread.
            if (action == "un_select") {
                showUnSelect(position)
            }
            if (action == "open") {

            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(EvenItemDecoration())
    }



    internal fun showDidSelect(index: Int) {
        val path = allPhotoPathList[index]

        val option = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixels.
        option.inJustDecodeBounds = true

        var uniqueId = UUID.randomUUID().toString()

        var processedPath: String = ""
        if (path.contains("content://")) {
            try {
                val stream: InputStream?
                var uri: Uri? = Uri.parse(path)
                if (uri == null) {
                    return
                }
                stream = contentResolver.openInputStream(uri)
                BitmapFactory.decodeStream(stream, null, option)
                stream?.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return
            }

            val width = option.outWidth
            val height = option.outHeight

            var uri: Uri? = Uri.parse(path)
            if (uri == null) {
                return
            }
            // A second stream is opened because the first was consumed by the bounds decode and
            // then closed.
            var inputStream = contentResolver.openInputStream(uri)

            // content URIs are copied into a cache file so a file path can be returned
            var newPath = "$MY_CACHE_PATH/panno_upload_tmp_$uniqueId.jpg"

            // The random UUID in the name gives every pick its own cache file, so picking the same
            // image twice writes two separate copies.
            var newFile = File(newPath)

            if (newFile.exists() == false) {
                newFile.createNewFile()
            }

            if (inputStream == null) {
                return
            }
            // readBytes loads the whole image into memory before it is written to the cache file.
            var bytes = inputStream?.readBytes() ?: return

            newFile.writeBytes(bytes)


            inputStream?.close()

            processedPath = newFile.absolutePath
        } else {
            // Older file paths are used as they are, but only if the file still exists on disk.
            if (File(path).exists()) {
                processedPath = path
            }
        }

        runOnUiThread {
            // A caller's "Limit" (0: none) caps the selection; a pick past it is undone on its cell.
            if (countLimit > 0 && selectedPhotoIndexIDList.size >= countLimit) {
                // Rebinding the cell sets its check box back from the not-selected state,
                // reversing the tick the tap just made.
                findViewById<RecyclerView>(R.id.recycle_view).adapter?.notifyItemChanged(index)
                return@runOnUiThread
            }
            selectedPhotoIndexIDList.add(Pair(index, processedPath))
            val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
            val adapter = recyclerView.adapter as MyAdapter
            // The adapter's list must change together with selectedPhotoIndexIDList;
            // onBindViewHolder reads it to decide each cell's checked state and which action a tap
            // sends.
            adapter.selectedIndexList.add(index)

            adapter.notifyItemChanged(index)
        }
    }

    /**
     * Only the first pair with this position is removed. The break is required, because continuing
     * the for-each loop after remove() would throw ConcurrentModificationException.
     */
    internal fun showUnSelect(index: Int) {
        for (pair in selectedPhotoIndexIDList) {
            if (pair.first == index) {
                selectedPhotoIndexIDList.remove(pair)

                runOnUiThread {
                    var recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
                    // Stopping the scroll before notifyDataSetChanged keeps the full rebind from
                    // running while the grid is still flinging.
                    recyclerView.stopScroll()
                    var adapter = recyclerView.adapter as MyAdapter
                    // On a Kotlin MutableList<Int>, remove(index) removes the element equal to
                    // this value, not the item at that position.
                    adapter.selectedIndexList.remove(index)

                    adapter.notifyDataSetChanged()
                }
                break
            }
        }
    }

    private fun getPhoneImages() {

        var thumbnails = ArrayList<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // On Q and later only the _ID column is read, and each row is turned into a content
            // URI. Results are newest-modified first and limited to the three MIME types.
            val cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                "${MediaStore.Images.Media.MIME_TYPE}=? or " +
                        "${MediaStore.Images.Media.MIME_TYPE}=? or " +
                        "${MediaStore.Images.Media.MIME_TYPE}=?",
                arrayOf("image/jpeg", "image/png", "image/x-ms-bmp"),
                "${MediaStore.Images.Media.DATE_MODIFIED} desc"
            )

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val id =
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))

                        val thumbnail =
                            ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                id
                            )
                        thumbnails.add(thumbnail.toString())

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } else {
                // If the query returns no cursor, the method returns without posting anything, so
                // the grid stays empty.
                return
            }
        } else {
            // Before Q, all columns are requested so that the DATA file path can be read. Rows
            // whose file no longer exists are skipped.
            val cursor = contentResolver
                .query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    "${MediaStore.Images.Media.MIME_TYPE}=? or " +
                            "${MediaStore.Images.Media.MIME_TYPE}=? or " +
                            "${MediaStore.Images.Media.MIME_TYPE}=?",
                    arrayOf("image/jpeg", "image/png", "image/x-ms-bmp"),
                    "${MediaStore.Images.Media.DATE_MODIFIED} desc"
                )

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val path = cursor.getString(index)

                    if (File(path).exists() == false) {
                        continue
                    }

                    thumbnails.add(path)
                }
                cursor.close()
            } else {
                return
            }
        }


        runOnUiThread {
            allPhotoPathList.addAll(thumbnails)
            println(allPhotoPathList)
            val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Holds the activity's list by reference, so additions made by getPhoneImages on the UI thread
     * show up here after a notify call.
     */
    inner class MyAdapter(private val myDataset: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        var listener: ((String, Int) -> Unit)? = null

        var datas = ArrayList<String>()
        var selectedIndexList = ArrayList<Int>()

        fun setMyListener(listener: (action: String, position: Int) -> Unit) {
            this.listener = listener
        }

        init {
            datas = myDataset
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var main_image: ImageView = view.findViewById(R.id.main_image)
            var check_box: CheckBox = view.findViewById(R.id.check_box)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {

            val layout = LayoutInflater.from(parent.context).inflate(
                R.layout.new_phone_photo_cell,
                parent,
                false
            )
            val displayMetrics = this@NewPhotoSelectActivity.resources.displayMetrics
            val screeWidth = displayMetrics.widthPixels
            val constraintLayout =
                layout.findViewById<ConstraintLayout>(R.id.root_view)
            // Every child without an id gets a generated one, so that each child in the
            // ConstraintLayout has an id.
            for (v in constraintLayout.children) {
                if (v.id == View.NO_ID) v.id = View.generateViewId()
            }

            // The cell is one third of the screen width after six pixels for the decorations. For
            // example, a 1080-pixel width gives (1080 − 6) / 3 = 358.
            val height = ((screeWidth.toFloat() - (2 * 3)) / 3.toFloat()).toInt()
            constraintLayout.setMaxHeight(height)

            return MyViewHolder(layout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Positions past the end of the data are bound without an image, so a cell never
            // indexes beyond the list.
            if (position > datas.size - 1) {
                return
            }

            if (selectedIndexList.contains(position)) {
                holder.check_box.isChecked = true
                holder.view.setOnClickListener(null)
            } else {
                holder.check_box.isChecked = false
                holder.view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        listener?.invoke("open", position)
                    }
                })
            }

            Glide.with(this@NewPhotoSelectActivity).load(
                datas[position]
            ).into(holder.main_image)

            // The listener captures the position from bind time. Every selection change therefore
            // triggers a notify, so cells are rebound with their current position and state.
            holder.check_box.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (selectedIndexList.contains(position)) {
                        listener?.invoke("un_select", position)
                    } else {
                        listener?.invoke("did_select", position)
                    }
                }
            })

            // This last assignment replaces whichever cell click listener the branch above set, so
            // a tap anywhere on the cell always sends "open".
            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener?.invoke("open", position)
                }
            })
        }

        override fun getItemCount() = datas.size

    }

    inner class EvenItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Each cell gets a one-pixel margin on every side, which makes a two-pixel gap between
            // neighbouring cells.
            outRect.left = 1;
            outRect.right = 1
            outRect.top = 1
            outRect.bottom = 1;

            // Only the item at the final adapter position gets the extra 39.dp2px bottom space. In
            // a three-column grid, that is one cell of the last row.
            val lastItem = parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1
            if (lastItem) {
                outRect.bottom = 39.dp2px
            }
        }
    }

    override fun finish() {
        // Paths are returned in the order they were picked, taken from the second value of each
        // pair.
        val selectedPaths = ArrayList<String>()
        for (pair in selectedPhotoIndexIDList) {
            selectedPaths.add(pair.second)
        }
        val intent = Intent()
        intent.putStringArrayListExtra("images", selectedPaths)
        setResult(callbackType, intent)
        super.finish()
    }
}
