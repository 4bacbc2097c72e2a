/*
 * Shows the user's followed authors in a paged list with swipe-to-refresh, loading on scroll and
 * an unfollow action on each row. onCreate inflates the layout, and loadView styles the status bar
 * and title bar before initRecycleView wires up the adapter and scroll listener and requests page
 * 1. loadData fetches 20 rows a page with Fuel, adds them to lists and takes totalCount from the
 * server. The adapter reports totalCount as its size, so rows not fetched yet show empty until the
 * scroll listener reaches them and asks for the next page.
 */
package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint

import java.util.Timer
import java.util.TimerTask

class MyFollowActivity : NavigationActivity() {
    lateinit var recyclerview: RecyclerView
    lateinit var swipe_refresh: SwipeRefreshLayout

    /**
     * Count reported by the server, not the number of rows loaded. getItemCount returns it,
     * EvenItemDecoration uses it to find the last row, and each unfollow lowers it by one.
     */
    var totalCount = 0 //总数据量
    /**
     * Same list object the adapter holds as datas, so clearing or removing here changes what the
     * adapter binds.
     */
    var lists = ArrayList<Follower>() //列表项数据

    //加载更多标记：为true时允许触发加载更多
    private var isLoadingMore:Boolean = true
    /**
     * Page most recently requested. loadMore increments it before the request, and refresh sets it
     * back to 1.
     */
    private var loadPage = 1
    private var type_id = -1

    /**
     * Must run after setContentView, as every view here is looked up by id.
     */
    fun loadView() {
        //设置沉浸式标题栏
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (hasLollipop()) {
            val w: Window = getWindow()
            w.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            w.getDecorView()
                .setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            w.setStatusBarColor(Color.TRANSPARENT)
            setImmersive(true)
        }

        //设置导航栏颜色和字体色
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //字体黑色。

        //设置顶端导航栏
        var bar = findViewById<TitleBar>(R.id.title_bar)
        bar.setTitleColor(Color.parseColor("#333333"))
        bar.setActionTextColor(Color.parseColor("#333333"))
        bar.setLeftVisible(true) //左边icon处可见
        bar.setLeftText("返回") //左边text内容设置
        bar.setLeftTextColor(Color.parseColor("#333333"))
        bar.setLeftImageResource(R.drawable.back_icon_blue) //左边图标设置
        bar.setTitle("我的关注") //文字设置
        bar.setDividerColor(Color.parseColor("#47232323")) //底部分割线颜色
        //左键点击响应
        bar.setLeftClickListener {
            this.finish()
        }
        bar.setActionTextColor(Color.parseColor("#333333"))
        //保证bar出现在刘海屏以下
        var constraint_bar = ConstraintSet()
        var rootView = findViewById<ConstraintLayout>(R.id.view)

        // ConstraintSet.clone needs an id on every child of the layout, so children without one
        // get a generated id first.
        rootView.children.forEach {
            if (it.id == View.NO_ID) {
                it.id = View.generateViewId()
            }
        }
        constraint_bar.clone(findViewById<ConstraintLayout>(R.id.view))
        // Pins the title bar's top to the parent's top with a margin from getNativeBarHeight,
        // keeping it below the area that the full-screen layout lets content draw under.
        constraint_bar.connect(
            bar.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            this.getNativeBarHeight()
        )
        constraint_bar.applyTo(findViewById<ConstraintLayout>(R.id.view))

        swipe_refresh = findViewById<ConstraintLayout>(R.id.view).findViewById(R.id.swipe_refresh)
        // The spinner stays on until the first loadData response arrives, whatever that response
        // holds.
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener {
            this.refresh()
        }

        initRecycleView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.my_follow_activity)

        loadView()
    }

    private fun initRecycleView() {
        var manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL //设置为垂直布局，这也是默认的
        // The adapter gets lists itself, not a copy, so loadData and follow update the rows by
        // changing lists.
        var adapter = MyAdapter(lists) //构造adapter
        //设置点击监听回调
        adapter.setMyListener { action, index ->
            when (action) {
                "unfollow" -> {
                    showUnFollow(index)
                }
            }
        }

        recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerview.setHasFixedSize(true)
        recyclerview.setLayoutManager(manager)//设置管理器
        recyclerview.setAdapter(adapter)//设置adapter

        recyclerview.addItemDecoration(EvenItemDecoration())

        recyclerview.setClickable(true) //可响应点击
        recyclerview.setFocusable(true)
        recyclerview.addOnScrollListener(scrollListener) //设置普通滚动的监听器

        // Requests page 1 with type 1. The empty callback leaves isLoadingMore at its initial
        // true.
        loadData { }
    }

    /**
     * index is the adapter position at the time of the click, and the row's fk_user_id is read
     * only when the user confirms. With setCancelable(false), the back key does not dismiss the
     * dialog.
     */
    private fun showUnFollow(index: Int) {
        var dialog = AlertDialog.Builder(this)
            .setTitle("取消关注")
            .setMessage("是否取消关注此作者?")
            .setPositiveButton("取消关注") { dialog, which ->
                this.follow(lists[index].fk_user_id, index)
            }.setNegativeButton("否", null)
            .setCancelable(false)
            .create()
        this@MyFollowActivity.runOnUiThread {
            dialog.show()
        }
    }

    /**
     * Sends a POST with type=0 for the given user. The row is removed only when the reply parses
     * and its data reports is_user_follow as false. Example: unfollowing index 2 of 5 loaded rows
     * with totalCount 30 leaves 4 rows and a count of 29, and the rows after it move up by one.
     */
    private fun follow(user_id: Int, index: Int) {
        var url =
            Constraint.serverUrl + "/plugins/api/user/follow/users/${user_id}?type=0" + "&token=${this.getTOKEN()}"
        Fuel.post(url)
            .responseObject(NewAuthorDetailActivity.FollowRes.Deserializer()) { request, response, result ->
                val (result_data, error) = result
                println(request)
                println(response)

                if (result_data != null && error == null) {

                    this.runOnUiThread {
                        val followData = result_data.data
                        if (followData != null && !followData.is_user_follow) {
                            Tools.NewToast(this, "此作者已经取消关注")
                            // List, count and notifyItemRemoved change together on the UI thread,
                            // so the adapter sees a consistent size.
                            lists.removeAt(index)
                            totalCount -= 1
                            recyclerview.adapter?.notifyItemRemoved(index)
                        }
                    }
                }
            }
    }

    /**
     * Top-level reply of the list request. Gson fills these fields without Kotlin's null checks,
     * so data or its list can still be null at runtime.
     */
    private data class FollowerRes(val code: Int, val data: FollowerData) {
        class Deserializer : ResponseDeserializable<FollowerRes> {
            override fun deserialize(content: String): FollowerRes? =
                Gson().fromJson(content, FollowerRes::class.java)
        }
    }

    private data class FollowerData(val count: Int, val list: ArrayList<Follower>) {
        class Deserializer : ResponseDeserializable<FollowerData> {
            override fun deserialize(content: String): FollowerData? =
                Gson().fromJson(content, FollowerData::class.java)
        }
    }

    /**
     * One followed author as the server returns it. fk_user_id is the id sent to the follow
     * endpoint on unfollow, and avatar is passed to Glide for the row's image.
     */
    data class Follower(
        val id: Int,
        val user_id: Int,
        val fk_user_id: Int,
        val avatar: String,
        val full_avatar: String,
        val nickname: String,
        val created: String
    ) {
        class Deserializer : ResponseDeserializable<Follower> {
            override fun deserialize(content: String): Follower? =
                Gson().fromJson(content, Follower::class.java)
        }
    }

    /**
     * 数据适配器
     */
    inner class MyAdapter(val datas: ArrayList<Follower>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        //点击事件回调
        var listener: ((String, Int) -> Unit)? = null

        //初始化
        fun setMyListener(listener: (String, Int) -> Unit) {
            this.listener = listener
        }

        // 为每项创建自己的layout和MyViewHolder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // Inflates with attachToRoot false because RecyclerView attaches the row itself.
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.follower_list_cell, // 实例化自定义layout
                parent, false
            ) // 创建viewholder
            return MyViewHolder(view)
        }

        //数据和viewholder绑定后，相应的读写操作在此
        // --》状态变化响应写在这里
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            //这里的位置参数，可以使我们使用数据动态变换UI的状态，就像图中情景，数据变换后UI仍旧正确
            //当position越过arrayList之界限时，return
            if (position > this.datas.size - 1) {
                // A row counted by the total but not loaded yet is shown empty, not with the
                // content of the row it was recycled from.
                holder.mianTitle.text = ""
                holder.lable1.text = ""
                Glide.with(this@MyFollowActivity).clear(holder.image_view)
                holder.follow_btn.setOnClickListener(null)
                return
            }
            holder.mianTitle.text = this.datas[position].nickname
            holder.lable1.text = "创建于 ${Tools.getYyyymmdd(this.datas[position].created)}"
            Glide.with(this@MyFollowActivity)
                .load(this.datas[position].avatar)
                .into(holder.image_view)

            // Each bind sets a new listener, replacing the one left from the row's previous data.
            holder.follow_btn.setOnClickListener {
                // The position is read at click time, as rows above may have been removed since.
                val index = holder.adapterPosition
                if (index in datas.indices) listener?.invoke("unfollow", index)
            }
        }


        override fun getItemCount(): Int {
            // Using the server total lets the list extend past the loaded rows, so the scroll
            // listener can see a position at or beyond lists.size.
            return totalCount
        }

        //ViewHolder，继承一个RV.ViewHolder，定义你的cell上面的所有组件
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var mianTitle = view.findViewById<TextView>(R.id.main_title)
            var lable1 = view.findViewById<TextView>(R.id.lable1)
            val other_title = view.findViewById<TextView>(R.id.other_title)
            val image_view = view.findViewById<ImageView>(R.id.image_view)
            val follow_btn = view.findViewById<Button>(R.id.follow_btn)
        }
    }

    /**
     * RecyclerView的Cell之间自定间隔类
     * @using recyclerview.addItemDecoration
     */
    inner class EvenItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {

            // The last-row check compares this position with totalCount - 1, so the 58dp bottom
            // gap goes to the final row of the full result. Example: with totalCount 45 and 20
            // rows loaded, only row 44 gets it.
            var index = parent.getChildAdapterPosition(view)
            if (index == 0) {
                //第一个item的顶部给8dp的间隔
                outRect.top = getDp2px(8)
            } else {
                outRect.top = getDp2px(4)
            }
            //item左右8dp间隔
            outRect.left = getDp2px(8)
            outRect.right = getDp2px(8)
            //最后一个item底部给58dp的间隔
            if (index == totalCount - 1) {
                outRect.bottom = getDp2px(58)
            } else {
                outRect.bottom = getDp2px(4)
            }
        }
    }

    /**
     * Page size is fixed at 20 in the path. page and type default to 1, and the token goes as a
     * query parameter.
     */
    private fun loadData(page: Int = 1, type: Int = 1, callback: () -> Unit) {
        var url = Constraint.serverUrl + "/plugins/api/user/follow/users/${page}/20"
        var params = listOf(
            "type" to type,
            "token" to getTOKEN()
        )
        Fuel.get(url, params)
            .responseObject(FollowerRes.Deserializer()) { request, response, result ->
                println(request)
                println(response)
                // The spinner is stopped before the result is checked, so it also stops on
                // failure.
                this.runOnUiThread {
                    swipe_refresh.isRefreshing = false
                }
                var (data: FollowerRes?, error) = result
                val followerData = data?.data
                // On an error or a missing list this returns without calling callback, so after a
                // failed load-more isLoadingMore stays false.
                if (followerData?.list == null || error != null) return@responseObject

                // Page 1 replaces the contents and later pages append to them.
                if (page == 1) {
                    lists.clear()
                }

                // Each page's count overwrites this, so the latest reply decides how many rows the
                // list shows.
                totalCount = followerData.count

                lists.addAll(followerData.list)
                this.runOnUiThread {
                    this.recyclerview.adapter?.notifyDataSetChanged() //让列表改变，必须notify

                    //code below is a "bug fix" which "inexplicitly" make the list update in right way
                    Timer("bug fix", false).schedule(object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                recyclerview.smoothScrollBy(0, recyclerview.scrollY + 5)
                            }
                        }
                    }, 64)
                }

                // Called after the rows are added. For loadMore, this turns loading the next page
                // back on.
                callback()
            }
    }

    /**
     * Empties the list and resets paging state on the UI thread, then requests page 1 again after
     * 800 ms.
     */
    private fun refresh() {
        this.runOnUiThread {
            swipe_refresh.isRefreshing = true

            this@MyFollowActivity.lists.clear()
            this@MyFollowActivity.totalCount = 0
            this@MyFollowActivity.loadPage = 1
            this@MyFollowActivity.isLoadingMore = true
            (this@MyFollowActivity.recyclerview.adapter as MyFollowActivity.MyAdapter?)?.datas?.clear()
            this@MyFollowActivity.recyclerview.adapter?.notifyDataSetChanged()

            Timer("init data", false).schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's thread. loadData only starts the request and posts its
                    // UI work through runOnUiThread.
                    this@MyFollowActivity.loadData { }
                }
            }, 800)
        }
    }

    private fun loadMore() {
        // Increments before the request, so from page 1 the first call fetches page 2.
        loadPage++
        loadData(loadPage) { isLoadingMore = true }
    }

    /**自定义滚动监听器，用于下滚自动加载更多*/
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val lastPosition = layoutManager.findLastVisibleItemPosition()
            val total = layoutManager.itemCount
            //滚动超过已加载的数据
            if (lastPosition >= lists.size && dy > 0) {
                // The flag is cleared before the request so later scroll events do not start the
                // same page again. loadMore's callback sets it back.
                if (this@MyFollowActivity.isLoadingMore) {
                    this@MyFollowActivity.isLoadingMore = false
                    loadMore()
                }
            }
        }
    }
}
