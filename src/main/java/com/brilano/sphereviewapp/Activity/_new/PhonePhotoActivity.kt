/*
 * Shows the device's images in a three-column grid and returns the ones the user picks to the
 * caller as a list of file paths. onCreate builds the grid over the still-empty allPhotoPathList,
 * then a background thread queries MediaStore and fills that list on the UI thread. Tapping a
 * cell's button either checks the image's proportions and records it, or removes it again. The
 * adapter's selectedIndexList drives the checked look, while selectedPhotoIndexIDList pairs each
 * grid index with the path handed back in finish. The top-level extensions at the end supply dp
 * conversion, child listing, a timed toast and file-name extraction.
 */
package com.brilano.sphereviewapp.Activity._new

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools

import java.io.File
import java.io.FileNotFoundException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class PhonePhotoActivity : NavigationActivity() {
    companion object{
        /**
         * Result code passed to setResult in finish, so the caller must compare against this value
         * rather than RESULT_OK.
         */
        val RESULT = 9989
    }
    private var allPhotoPathList: ArrayList<String> = ArrayList()
    // 选中的图片index
    private var selectedPhotoIndexIDList : ArrayList<Pair<Int,String>> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_photo_activity)
        initUI()
        // The adapter must be attached before the loader thread starts, because getPhoneImages
        // notifies whatever adapter the RecyclerView holds when it finishes.
        initRecycleView()
        try {
            val t : Thread = object : Thread() {
                override fun run() {
                    super.run()
                    this@PhonePhotoActivity.getPhoneImages()
                }
            }
            t.start()
        }catch (e : Error){
            println(e)
        }
    }

    private fun initUI(){
        // 处理沉浸式相关

        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            // From Lollipop on, the translucent flags are cleared so the layout can extend behind
            // a transparent status bar drawn by the window.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Plain assignment replaces the flags set above, so on M and above the result is dark
            // status-bar icons plus fullscreen layout, without LAYOUT_STABLE.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        var bar : TitleBar = this.findViewById(R.id.title_bar)
        // In the #AARRGGBB form the alpha byte is 00, so the bar background is fully transparent.
        bar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        bar.setLeftTextColor(Color.WHITE)
        bar.setTitleColor(Color.BLACK)
        bar.setActionTextColor(Color.parseColor("#007aff"))
        bar.setLeftImageResource(R.drawable.ic_back_icon)
        bar.setLeftText("返回")
        bar.setTitle("选择照片")
        bar.setDividerColor(Color.GRAY)
        // Back goes through the overridden finish, so the current selection is still returned.
        bar.setLeftClickListener { finish() }
    }

    // 自定义分隔线
    inner class EvenItemDecoration () : RecyclerView.ItemDecoration() {
        // 作用1：给他的上下左右都加上 1像素
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.left  = 1
            outRect.right = 1
            outRect.top   = 1

            outRect.bottom = 1
            // The last adapter position gets extra bottom space, e.g. at density 3.0 getDp2px(39)
            // gives (117 + 0.5).toInt() = 117 px. The !! throws if the RecyclerView has no
            // adapter.
            var pos = parent.getChildAdapterPosition(view)
            if (pos == parent.adapter!!.itemCount - 1) {
                outRect.bottom = getDp2px(39)
            }
        }

        // 作用2：让最后一个的下面 加上 39 dp
    }

    inner class MyAdapter(private val myDataset: ArrayList<String>) :RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        var datas : ArrayList<String> = ArrayList()

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val view : View
            var main_image : ImageView
            var sel_btn : Button
            init {
                this.view = view
                this.main_image = view.findViewById(R.id.main_image)
                this.sel_btn = view.findViewById(R.id.sel_btn)
            }
        }

        init {
            // datas is the same list object the activity fills, not a copy.
            this.datas = myDataset
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.phone_photo_cell,parent,false)
            val screenWidth = resources.displayMetrics.widthPixels
            var containerView =  itemView.findViewById<ConstraintLayout>(R.id.phone_photo_container)

            // Children without an id get a generated one.
            for (v in getChildren(containerView)){
                if (v.id == View.NO_ID){
                    v.id = View.generateViewId()
                }
            }

            // 设置放图片的能最大使用的高度
            containerView.setMaxHeight(((screenWidth.toFloat() - 6.0 )/ 3.0 ).toInt())

            return MyViewHolder(itemView)
        }

        var selectedIndexList : ArrayList<Int> = ArrayList()
        /**
         * Built once per adapter and shared by all holders, since only their bounds and not their
         * state are used.
         */
        var selectedDrawable : Drawable = resources.getDrawable(R.drawable.did_select,null)
        var willSelectDrawable : Drawable = resources.getDrawable(R.drawable.will_select,null)

        init {// 准备选中状态的button处理的Background
            // setCompoundDrawables draws with the bounds already set on the drawable, so without
            // these calls the drawables have empty bounds.
            selectedDrawable.setBounds(0, 0,selectedDrawable.minimumWidth,selectedDrawable.minimumHeight);// 这一步必须要做,否则不会显示.
            willSelectDrawable.setBounds(0, 0,willSelectDrawable.minimumWidth,willSelectDrawable.minimumHeight);// 这一步必须要做,否则不会显示.
        }


        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            if(position > datas.size - 1){
                return
            }

            // Membership in selectedIndexList decides which drawable the button shows. The list
            // only changes on the UI thread, followed by a notify that rebinds the cell.
            if (selectedIndexList.contains(position)){
                holder.sel_btn.setCompoundDrawables(selectedDrawable, null, null, null)
                // 已经选择的一次就不能选了, 设置点击的listener为null
                holder.view.setOnClickListener(null)
            }else{
                holder.sel_btn.setCompoundDrawables(willSelectDrawable, null, null, null)
                holder.view.setOnClickListener(View.OnClickListener(){
                    listener?.invoke("open", position)
                })
            }

            Glide.with(this@PhonePhotoActivity).load(datas.get(position)).into(holder.main_image)

            // Listeners capture the position at bind time. Selection toggles by membership: a
            // selected cell reports "un_select", any other cell reports "did_select".
            holder.sel_btn.setOnClickListener(){
                if(selectedIndexList.contains(position)){
                    listener?.invoke("un_select", position)
                } else {
                    listener?.invoke("did_select", position)
                }
            }
            // This listener replaces whichever one was set in the branch above, so every cell
            // reports "open" when tapped.
            holder.view.setOnClickListener(){
                listener?.invoke("open", position)
            }
        }

        override fun getItemCount(): Int {
            return datas.size
        }


        var listener : ((String,Int) -> Unit)? = null
        fun setMyListener(listener: ((String,Int) -> Unit)){
            this.listener = listener
        }

    }

    fun initRecycleView() {
        val recyclerView: RecyclerView = findViewById(R.id.recycle_view)

        // use a grid layout manager
        val widthSpanCount = 3
        val layoutManager: RecyclerView.LayoutManager =
            GridLayoutManager(this, widthSpanCount)

        // specify an adapter
        val adapter = MyAdapter(allPhotoPathList)
        adapter.setMyListener { action: String, position: Int ->
            if (action == "did_select") {

                // Selection runs on a worker thread because showDidSelect reads and may copy the
                // whole image. All of its UI work goes through runOnUiThread.
                val t: Thread = object : Thread() {
                    override fun run() {
                        super.run()
                        showDidSelect(position)
                    }
                }
                t.start()
            }
            if (action == "un_select") {
                // Runs on the calling (UI) thread; showUnSelect does no I/O.
                showUnSelect(position)
            }
            if (action == "open") {
            }
        }

        // Item count changes still reach the grid through the notify calls, since fixed size only
        // concerns the RecyclerView's own dimensions.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(EvenItemDecoration())
    }


    fun showDidSelect(index: Int) {
        val imgPath = allPhotoPathList[index]
        val options = BitmapFactory.Options()
        // Only the dimensions are decoded into options.outWidth/outHeight, so no bitmap is
        // allocated and bm is not used.
        options.inJustDecodeBounds = true

        var destPath = ""
        val sourceFile = File(imgPath)
        val uniqueId = UUID.randomUUID().toString()
        if (imgPath.indexOf("content://") != -1) {
            // 沙盒文件无法直接检测是否存在，我们需要复制到沙盒中，然后再次get 到他
            try {
                var imageUri = Uri.parse(imgPath)
                if (imageUri == null) return
                var tempInput = contentResolver.openInputStream(imageUri)
                var bm = BitmapFactory.decodeStream(tempInput, null, options)
                if (tempInput != null) {
                    tempInput.close()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            // 在沙盒中然后创建出来这个储存路径

            val width = options.outWidth
            val height = options.outHeight
            // Integer division means any width from 2×height up to 3×height−1 passes, e.g.
            // 5000×2000 gives 2 and 3999×2000 gives 1. The height must also be at least 1000.
            if ((width / height) != 2 || height < 1000) {
                runOnUiThread {
                    Tools.NewToast(
                        this@PhonePhotoActivity,
                        "图片的尺寸不合规范，宽高比须为2:1,高需要大于1000"
                    )
                }
                return
            } else {
                val imageUri = Uri.parse(imgPath)
                if (imageUri == null) return
                var tempInput = contentResolver.openInputStream(imageUri)
                // The random UUID gives each selection its own copy, so picking the same image
                // again does not overwrite an earlier copy.
                var realFile =  File("${getMY_CACHE_PATH()}/panno_upload_tmp_${uniqueId}.jpg")
                if (!realFile.exists()) {
                    realFile.createNewFile()
                }
                if (tempInput == null) {
                    return
                }
                val buf = tempInput.readBytes()
                if (buf == null) {
                    return
                }
                realFile.writeBytes(buf)
                tempInput.close()
                destPath = realFile.absolutePath
                // The returned name is discarded.
                getFileName(destPath)
            }
        } else {
            if (!sourceFile.exists()) {
            } else {
                // 测试图片的宽高比
                val bm = BitmapFactory.decodeFile(imgPath, options)
                val width = options.outWidth
                val height = options.outHeight
                if ((width / height) != 2 || height < 1000) {
                    runOnUiThread { Tools.NewToast(this@PhonePhotoActivity, "图片的尺寸不合规范，宽高比须为2:1,高需要大于1000") }
                    return
                }
                destPath = imgPath
                getFileName(destPath)
            }
        }

        // Both selection lists are updated together on the UI thread, and only the affected cell
        // is rebound.
        runOnUiThread {
            var tmpPair = Pair<Int,String>(index, destPath)
            selectedPhotoIndexIDList.add(tmpPair)
            val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
            val adapter = recyclerView.adapter as MyAdapter
            adapter.selectedIndexList.add(index)
            adapter.notifyItemChanged(index)
        }
    }

    fun showUnSelect(index: Int) {
        // Only the first pair with this index is removed. Returning right after remove avoids
        // continuing the for-each over a list that was just modified.
        for (pair in selectedPhotoIndexIDList){
            if (pair.first == index){
                selectedPhotoIndexIDList.remove(pair)
                runOnUiThread {
                    // 先打断可能存在的滑动动画
                    val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
                    // Stops any fling before the full rebind that follows.
                    recyclerView.stopScroll()
                    val adapter = recyclerView.adapter as MyAdapter
                    adapter.selectedIndexList.remove(index)
                    adapter.notifyDataSetChanged()
                }
                return
            }
        }

    }

    private fun getPhoneImages(){
        var imgPaths : ArrayList<String> = ArrayList()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only _ID is requested; each row becomes a content URI via withAppendedId, newest
            // modified first. A null cursor returns early and the grid stays empty.
            var mCursor= contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                arrayOf("image/jpeg", "image/png", "image/x-ms-bmp"),
                MediaStore.Images.Media.DATE_MODIFIED + " desc"
            ) ?: return
            if (mCursor.moveToFirst()) {
                do {
                    var imageId = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media._ID))
                    var uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId)
                    imgPaths.add(uri.toString())
                }while (mCursor.moveToNext())
            }
            mCursor.close()
        }else{
            // Below Q, the DATA column gives absolute file paths. Rows whose file no longer exists
            // are skipped.
            var mCursor : Cursor? = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                arrayOf("image/jpeg", "image/png", "image/x-ms-bmp"),
                MediaStore.Images.Media.DATE_MODIFIED + " desc"
            ) ?: return

            while (mCursor!!.moveToNext()) {
                val path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA))
                var tmpPhotoFile = File(path)
                // 查看文件是否存在
                if (!tmpPhotoFile.exists()) {
                    continue
                }
                imgPaths.add(path)
            }
            mCursor.close()
        }
        //更新列表: the adapter's list changes on the UI thread, together with its notify
        runOnUiThread{
            // Adding and notifying in one UI-thread block keeps the adapter's count and
            // notification in step.
            allPhotoPathList.addAll(imgPaths)
            println(allPhotoPathList)
            var adapter = findViewById<RecyclerView>(R.id.recycle_view).adapter
            if (adapter != null){
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun finish() {
        val pathList = ArrayList<String>()
        // Only the stored paths are returned: the copied cache file for content URIs, the original
        // path otherwise.
        for (pair in this.selectedPhotoIndexIDList){
            pathList.add(pair.second)
        }
        val resultIntent = Intent()
        resultIntent.putStringArrayListExtra("images", pathList)
        this.setResult(PhonePhotoActivity.RESULT, resultIntent)
        super.finish()
    }
}

var Int.dp2px: Int
    get() {
        // Uses the system display density with round-half-up, e.g. 39 at density 2.75 gives
        // (107.25 + 0.5).toInt() = 107. The setter ignores its value.
        return (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }
    set(value) {
    }

/**
 * The property getter and both helpers would all compile to a static getDp2px(int), so distinct
 * JvmNames are needed to avoid the clash.
 */
@JvmName("dp2pxOf") fun getDp2px(dp: Int) = dp.dp2px
@JvmName("intDp2px") fun Int.getDp2px() = dp2px

var ConstraintLayout.children: ArrayList<View>
    get() {
        val children = arrayListOf<View>()
        for(index in 0 until childCount) {
            // Null children are skipped, so the list can be shorter than childCount.
            getChildAt(index)?.let { children.add(it) }
        }
        return children
    }
    set(value) {}

@JvmName("childrenOf") fun getChildren(layout: ConstraintLayout) = layout.children
@JvmName("layoutChildren") fun ConstraintLayout.getChildren() = children

fun Tools.NewToast(context: Context, msg: String, delay: Long = 1250) {
    // Delays outside 100–3500 ms only print a message; no toast is shown.
    if(delay > 3500) {
        println("delay的时间不能超过 Toast.LENGTH_LONG 的时长")
        return
    }
    if(delay < 100) {
        println("delay的时间不能少于Toast显示的动画时长")
        return
    }
    val toast = Toast.makeText(context, "", Toast.LENGTH_LONG)
    toast.setText(msg)
    toast.show()
    // The toast is shown as LENGTH_LONG and cancelled after delay milliseconds by a non-daemon
    // Timer thread, e.g. the default 1250 ms cuts it short.
    Timer("toast", false).schedule(object : TimerTask() {
        override fun run() {
            toast.cancel()
        }
    }, delay)
}

var String.fileName: String
    get() {
        val splitPathArray = this.split("/")
        // Returns the text after the last "/", e.g. "/a/b/c.jpg" gives "c.jpg". A string without
        // "/" comes back whole, and one ending in "/" gives an empty string.
        return splitPathArray.last()
    }
    set(value) {}

@JvmName("fileNameOf") fun getFileName(path: String) = path.fileName
