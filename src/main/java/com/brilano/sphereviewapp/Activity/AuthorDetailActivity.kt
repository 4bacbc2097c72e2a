/*
 * Shows one author's profile and a paged two-column grid of their panoramas, both fetched from the
 * server with Fuel and parsed with Gson. onCreate reads the author id from the intent, then loads
 * the profile and page 1. Searching, switching the sort segment and scrolling near the end all go
 * through loadDatas, sharing the datas list (the same instance the adapter reads), loadPage, order
 * and the isLoadingMore gate. The adapter's count is the server's total, not the number loaded, so
 * cells not yet fetched are drawn empty. Tapping a loaded cell opens SphereWebViewActivity with
 * that panorama's view URL.
 */
package com.brilano.sphereviewapp.Activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity._new.children
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment

import kotlinx.android.synthetic.main.author_detail_activity.*

class AuthorDetailActivity : NavigationActivity() {

    // Server's total for the current query; also handed to the adapter as its item count.
    var totalCounts: Int = 0 // total panno counts
    private var userID: Int? = null
    // Maps each segment to the orderby value sent to the server, then restarts paging from page 1
    // with the current search text.
    var checkedChangeListener: RadioGroup.OnCheckedChangeListener = object : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            when (checkedId) {
                R.id.work_type_work ->

                    order = "seecount"

                R.id.work_type_collection ->

                    order = "praisecount"

            }
            recycle_view.scrollToPosition(0)
            println(order)
            datas.clear()
            loadPage = 1
            // The adapter's count is not reset here, so the old total's cells stay on screen,
            // bound empty, until the new page arrives.
            recycle_view.adapter?.notifyDataSetChanged()
            loadDatas(orderby = order,keyword = search_edit_text.text.toString() )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.author_detail_activity)
        initUI()

        // Span count 2 must match the column count given to EvenItemDecoration, or the offsets
        // fall in the wrong places.
        val layoutManager = GridLayoutManager(this, 2)
        val recycleView = recycle_view
        val myAdapter = MyAdapter(datas)


        recycleView.setHasFixedSize(true)
        recycleView.layoutManager = layoutManager
        recycleView.adapter = myAdapter
        recycleView.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f), 2))
        // The callback receives the cell's panoview_url; an empty URL opens nothing.
        myAdapter.setMyListener {
            if (it.isNotEmpty()) {
                jump(it)
            }

        }

        recycle_view.addOnScrollListener(scrollListener)
        // 0 is the value when the extra is missing, and in that case nothing is loaded.
        userID = intent.getIntExtra("userID", 0)
        if (userID != 0) {
            loadInfo()
            loadDatas()
        }

        search_button.setOnClickListener(searvhBtnhandle)

        // Checked before the listener is attached, so this does not fire a second load on top of
        // the one above.
        work_type_segmented.findViewById<RadioButton>(R.id.work_type_work).isChecked = true
        work_type_segmented.setOnCheckedChangeListener(checkedChangeListener)


    }

    // Hands the panorama URL to the web view screen as the "url" extra.
    private fun jump(url: String) {
        val intent = Intent(this, SphereWebViewActivity::class.java)
        intent.putExtra("url", url)
        Tools.jumpToOtherAcitvity(false, this@AuthorDetailActivity, intent)
    }


    // Lets content draw under a transparent status bar, then pushes the title bar down by
    // getNativeBarHeight so it is not covered.
    private fun initUI() {
        if (hasKitKat() && !hasLollipop()) {
            //setTranslucentStatusFlag
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            //设置状态栏透明
            val window = window
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            //设置状态栏颜色
            window.statusBarColor = Color.TRANSPARENT

        }
        //设置状态栏白底黑字白字黑字(6.0以上)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Replaces the flags set above: LAYOUT_STABLE is dropped, FULLSCREEN is kept, and the
            // light status bar flag gives dark icons.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        val titlebar = findViewById<TitleBar>(R.id.author_title_bar)
        // An eight-digit color is ARGB, and a leading 00 alpha makes the bar background fully
        // transparent.
        titlebar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titlebar.setLeftTextColor(Color.WHITE)
        titlebar.setTitleColor(Color.BLACK)
        titlebar.setActionTextColor(Color.parseColor("#007aff"))
        titlebar.setLeftImageResource(R.drawable.back_icon_blue)
        titlebar.leftText = "推荐作者"
        titlebar.title = "作者详情"
        // Alpha 00 again, so the divider is invisible.
        titlebar.setDividerColor(Color.parseColor("#00fafafa"))
        titlebar.setLeftClickListener {
            finish()
        }



        val layout = findViewById<ConstraintLayout>(R.id.content_view)
        // 对约束布局中未单独设置 id 的控件添加 id
        for (view in layout.children) {
            // ConstraintSet.clone throws if any child has no id, so every child gets one first.
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
        }
        val set = ConstraintSet()
        set.clone(layout)

        // 标题栏顶部与父布局顶部相距导航栏高度
        set.connect(titlebar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())
        set.applyTo(layout)

    }

    // cancel any touch still in progress on the list
    override fun onDestroy() {
        recycle_view.apply {
            dispatchTouchEvent(
                MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL,
                    0f, 0f, 0
                )
            )
        }
        // Called after the cancel so the list still receives it.
        super.onDestroy()

    }

    // Same reset as a sort change, but keeps the current order and takes the keyword from the
    // search box.
    private var searvhBtnhandle: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {

            recycle_view.scrollToPosition(0)
            datas.clear()
            loadPage = 1
            recycle_view.adapter?.notifyDataSetChanged()

            loadDatas(keyword = search_edit_text.text.toString(), orderby = order)
        }
    }

    // True means a further page may be requested; it is cleared when a request starts and set back
    // when the reply comes.
    private var isLoadingMore = true
    // Number of the last page requested; loadMore raises it and a failed request lowers it again.
    private var loadPage = 1
    // orderby value sent with each request; empty until a segment is changed.
    private var order = ""
    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val manager = recyclerView.layoutManager as GridLayoutManager
            val lastVisibleItem = manager.findLastVisibleItemPosition()
            val countOfItems = manager.itemCount
            // manager.itemCount is the adapter's count, which is the server total, so with a total
            // of 100 the next page is only requested once position 95 or later is visible while
            // scrolling down.
            if ((lastVisibleItem >= countOfItems - 5) and (dy > 0) and isLoadingMore) {
                // Blocks further requests from later scroll events until loadDatas receives a
                // reply.
                isLoadingMore = !isLoadingMore
                loadMore()
            }

        }

    }

    // Passed to MyAdapter by reference, so clearing or appending here changes what the grid binds.
    var datas = ArrayList<AuthorPannoDataItem>()
    private fun loadMore() {
        // Pre-increment, so the first extra load asks for page 2, after the page 1 loaded in
        // onCreate or by a search or sort change, with the same keyword and order.
        loadDatas(page = ++loadPage, keyword = search_edit_text.text.toString(), orderby = order)
    }

    // Fetches the author's name, counts and avatar by user_id; on an error or empty body the
    // header stays as it is.
    private fun loadInfo() {
        val params = listOf("user_id" to userID)
        Fuel.get("${Constraint.serverUrl}/api/front/getauthor", params)
            .responseObject(AuthorInfo.Deserializer()) { request, response, result ->

                val info = result.component1()


                // A null error means the request and parsing both succeeded.
                val (_, err) = result

                if (err == null) {
                    if (info != null) {
                        runOnUiThread {
                            user_name_textview.text = info.data.nickname
                            user_infos_textview.text =
                                "作品数:${info.data.panonum} ｜ 浏览数:${info.data.seecount} | 点赞数:${info.data.praisecount}"
                            val avatar = info.data.avatar
                            // Glide refuses a destroyed activity, which a late reply can find.
                            if (!isDestroyed) Glide.with(this).load(avatar).into(user_head_imageview)
                        }
                    }

                }
            }

    }


    // Posts a search for 20 items per page; on success it appends the items, records the total and
    // refreshes the grid. On failure loadPage is rewound, e.g. if page 3 fails it becomes 2, so
    // the next scroll asks for 3 again.
    private fun loadDatas(page: Int = 1, keyword: String = "", orderby: String = "") {
        val params = listOf(
            "pageIndex" to page, "pageSize" to 20, "user_id" to userID, "keyword" to keyword,
            "orderby" to orderby
        )
        Fuel.post("${Constraint.serverUrl}/api/frontpano/searchpano", params)
            .responseObject(AuthorPanno.Deserializer()) { request, response, result ->
                val panno = result.component1()


                val (_, err) = result

                if (err == null) {
                    if (panno != null) {
                        // The page has landed, so scrolling may ask for the next one.
                        isLoadingMore = true
                        totalCounts = panno.data.count
                        // A null list appends nothing, though the total is still applied.
                        panno.data.list?.let { datas.addAll(it) }
                        runOnUiThread {
                            recycle_view.visibility = View.VISIBLE
                            // The cast holds because onCreate installs a MyAdapter.
                            val adapter = recycle_view.adapter as MyAdapter
                            adapter.itemCountsOfSetion(totalCounts)
                            adapter.notifyDataSetChanged()

                        }
                    }

                } else {
                    // A failed page is asked for again by the next scroll.
                    loadPage = page - 1
                    isLoadingMore = true
                }
            }
    }

    // Response envelope for getauthor; Gson fills the fields by matching JSON keys to these names.
    data class AuthorInfo(val code: String = "", val msg: String = "", var data: AuthorInfoData) {
        class Deserializer : ResponseDeserializable<AuthorInfo> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorInfo::class.java)
        }
    }

    // Field names must match the server's JSON keys exactly.
    data class AuthorInfoData(
        var nickname: String = "", var panonum: Int = 0, var seecount: Int = 0, var avatar: String = "",
        var praisecount: Int = 0
    ) {
        class Deserializer : ResponseDeserializable<AuthorInfoData> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorInfoData::class.java)
        }

    }


    // Response envelope for searchpano, parsed by Fuel through this Deserializer.
    data class AuthorPanno(val code: String = "", val msg: String = "", var data: AuthorPannoData) {
        class Deserializer : ResponseDeserializable<AuthorPanno> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorPanno::class.java)
        }
    }

    // count is the total for the whole query, list only the current page.
    data class AuthorPannoData(var count: Int = 0, var list: ArrayList<AuthorPannoDataItem>? = null) {
        class Deserializer : ResponseDeserializable<AuthorPannoData> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorPannoData::class.java)
        }
    }

    // icon_src may contain backslashes, which the adapter turns into slashes before loading.
    data class AuthorPannoDataItem(
        var icon_src: String = "", var pano_name: String = "", var seecount: Int = 0,
        var praisecount: Int = 0, var panoview_url: String = "", var pano_id: Int? = null
    ) {
        class Deserializer : ResponseDeserializable<AuthorPannoDataItem> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorPannoDataItem::class.java)
        }
    }

    // Binds shared list entries to cells, while its count is set separately through
    // itemCountsOfSetion.
    inner class MyAdapter(

        dataset: ArrayList<AuthorPannoDataItem>
    ) : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        /**
         * Holders are only built in onCreateViewHolder from an inflated view, so the forced
         * non-null holds.
         */
        inner class MyViewHolder(val view: View?) : RecyclerView.ViewHolder(view!!) {
            var textview: TextView = view!!.findViewById(R.id.title)
            var textViewleft: TextView = view!!.findViewById(R.id.read)
            var textViewRight: TextView = view!!.findViewById(R.id.praise)
            var imageview: ImageView = view!!.findViewById(R.id.imageView)
        }

        /**
         * Stays 0 until the first page arrives, so the grid starts empty.
         */
        private var itemCount = 0

        fun setMyListener(listener: ((String) -> Unit)) {
            this.listener = listener

        }

        var listener: ((String) -> Unit)? = null
        private val myDataset: ArrayList<AuthorPannoDataItem>
        /**
         * Overwritten in init with the list passed to the constructor.
         */
        var datas: ArrayList<AuthorPannoDataItem> =
            ArrayList<AuthorPannoDataItem>()

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.user_fragment_recycleview_cell, parent, false)
            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if (position > datas.size - 1) {
                // A cell counted by the total but not loaded yet is shown empty, not with the
                // content of the cell it was recycled from.
                holder.textview.text = ""
                holder.textViewleft.text = ""
                holder.textViewRight.text = ""
                // Clearing also cancels any pending image load for this recycled holder.
                Glide.with(this@AuthorDetailActivity).clear(holder.imageview)
                // An unloaded cell must not open the URL of the item it last showed.
                holder.imageview.setOnClickListener(null)
                return
            }
            holder.textview.text = datas[position].pano_name
            holder.textViewleft.text = "阅读：${datas[position].seecount}"
            holder.textViewRight.text = "赞：${datas[position].praisecount}"
            val iconsrc = datas[position].icon_src
            // For example a path "a\b.jpg" becomes "a/b.jpg".
            val correctedIconSrc = iconsrc?.replace("\\", "/")
            Glide.with(this@AuthorDetailActivity).load(correctedIconSrc).into(holder.imageview)

            holder.imageview.setOnClickListener {
                // The position is read at click time, as the list may have been cleared since.
                val index = holder.adapterPosition
                // adapterPosition is -1 when the holder is not bound, which this range check also
                // rejects.
                if (index in datas.indices) listener?.invoke(datas[index].panoview_url)
            }


        }

        // Return the total item count set through itemCountsOfSetion
        override fun getItemCount() = itemCount

        /**
         * Swapping the list breaks the link with the activity's datas, which loadDatas keeps
         * appending to.
         */
        fun setData(dataset: ArrayList<AuthorPannoDataItem>) {
            datas = dataset
        }

        /**
         * Callers must notify the adapter afterwards for the new count to show.
         */
        fun itemCountsOfSetion(counts: Int) {
            itemCount = counts
        }

        /**
         * Both references start out as the constructor's list.
         */
        init {
            myDataset = dataset
            datas = myDataset

        }
    }

    // Item间距设置
    inner class EvenItemDecoration(private val space: Int, private val column: Int) :
        RecyclerView.ItemDecoration() {

        /**
         * Spreads the gaps so outer edges and the middle gap are equal: with space 30 and 2
         * columns, everySpace is 45, column 0 gets left 30 and right 15, column 1 left 15 and
         * right 30. everySpace is truncated when space times (column + 1) does not divide evenly.
         * Only rows after the first get a top gap.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val childAdapterPosition: Int = parent.getChildAdapterPosition(view)

            val totalSpace: Int = space * (column + 1)

            val everySpace: Int = totalSpace / column

            val currentColum: Int = childAdapterPosition % column

            outRect.left = space * (currentColum + 1) - currentColum * everySpace
            outRect.right = everySpace * (currentColum + 1) - space * (currentColum + 1)
            if (childAdapterPosition >= column) {
                outRect.top = space
            }
        }
    }

}
