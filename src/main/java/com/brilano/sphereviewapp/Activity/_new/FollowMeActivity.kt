/*
 * Shows the signed-in user's followers as a paged list with pull-to-refresh, and lets the user
 * unfollow a row through a confirmation dialog. onCreate lays out the screen, styles the window
 * and title bar, shows the refresh spinner and builds the list, and building the list requests
 * page 1. Each response replaces or extends `lists` and sets `totalCount`. The adapter reads both:
 * it reports `totalCount` rows and fills only those that `lists` covers, so scrolling onto an
 * empty row makes the scroll listener fetch the next page. Refresh resets the paging state and
 * reloads page 1, while a confirmed unfollow removes its row locally.
 */
package com.brilano.sphereviewapp.Activity._new

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class FollowMeActivity: NavigationActivity(){

    lateinit var swipe_refresh:SwipeRefreshLayout
    lateinit var recyclerview:androidx.recyclerview.widget.RecyclerView
    /**
     * Total number of followers reported by the server, not the number loaded so far. The adapter
     * returns it as its item count, and a successful unfollow decrements it.
     */
    var totalCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_follow_activity)
        loadView()
    }

    fun loadView(){
        // The first branch only makes the status bar translucent. The second clears the
        // translucent flags and instead lays the content out under a transparent status bar that
        // the window draws itself.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        } else if (hasLollipop()) {
            this.window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView = window.decorView
            val option =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            setImmersive(true)
        }
        // This runs on both paths and replaces the flags set in the branch above. The final flags
        // are a light status bar (dark icons) with fullscreen layout, so LAYOUT_STABLE is dropped.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setTitleColor(Color.parseColor("#333333"))
        titleBar.setActionTextColor(Color.parseColor("#333333"))
        titleBar.setLeftVisible(true)
        titleBar.setLeftText("返回")
        titleBar.setLeftTextColor(Color.parseColor("#333333"))
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)

        titleBar.setTitle("我的粉丝")
        titleBar.setDividerColor(Color.parseColor("#47232323"))
        titleBar.setLeftClickListener {
            this.finish()
        }
        titleBar.setActionTextColor(Color.parseColor("#333333"))

        val constraintSet = ConstraintSet()

        // ConstraintSet.clone rejects children that have no id, so any child without one gets a
        // generated id before cloning.
        for (child in findViewById<ConstraintLayout>(R.id.view).children) {
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
        }
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.view))
        // Push the title bar below the status bar
        constraintSet.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())
        constraintSet.applyTo(findViewById(R.id.view))
        swipe_refresh = findViewById<ConstraintLayout>(R.id.view).findViewById(R.id.swipe_refresh)
        // The spinner appears at once because initRecycleView starts the first load. loadData
        // turns it off when any response arrives, whether or not it succeeded.
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener (object:SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refresh()
            }
        })
        initRecycleView()

    }

    /**
     * Paging gate: true means another page may be requested. It is cleared when a request starts
     * and set again only by loadMore's callback, which runs only on success, so a failed page
     * blocks further paging until refresh resets it.
     */
    private var isLoadingMore = true
    /**
     * Number of the last page requested. Pages hold 20 rows each, matching the page size in
     * loadData's URL.
     */
    private var loadPage = 1
    private var type_id = -1
    private fun initRecycleView(){
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        layoutManager.orientation = androidx.recyclerview.widget.RecyclerView.VERTICAL
        // The adapter holds the very same `lists` instance, so adding or removing followers in the
        // activity changes what the adapter binds without any copying.
        val followerAdapter = MyAdapter(lists)
        followerAdapter.setMyListener { name: String, index: Int ->
            if (name == "unfollow") {
                showUnFollow(index)
            }
        }
        recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerview.apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = followerAdapter
            addItemDecoration(
                EvenItemDecoration()
            )
            isClickable = true
            isFocusable = true

            addOnScrollListener(scrollListener)
        }
        // Uses the defaults, page 1 and type 0, so this first load clears `lists` before filling
        // it.
        loadData {  }
    }

    private var scrollListener = object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The cast holds because initRecycleView always installs a LinearLayoutManager.
            var layoutManager: LinearLayoutManager =
                recyclerView.layoutManager as LinearLayoutManager
            val lastPosition = layoutManager.findLastVisibleItemPosition()
            val currentTotalCount = layoutManager.itemCount
            // Loading starts once a row beyond the loaded data is on screen. With a count of 45
            // and 20 rows loaded, showing position 20 while scrolling down requests page 2.
            if (lastPosition >= lists.size && dy > 0 && isLoadingMore) {
                isLoadingMore = false
                loadMore()
            }
        }
    }

    /**
     * `index` is the adapter position that was passed to the listener when the dialog was built.
     * The positive button uses it both to look up the user id and to remove the row.
     */
    private fun showUnFollow(index:Int){
        val dialog = AlertDialog.Builder(this)
            .setTitle("取消关注")
            .setMessage("是否取消关注此作者?")
            .setPositiveButton("取消关注",object: DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    follow(lists[index].user_id, index)
                }
            } )
            .setNegativeButton("否",null)
            .setCancelable(false)
            .create()
        this@FollowMeActivity.runOnUiThread(object :Runnable{
            override fun run() {
                dialog.show()
            }
        })
    }

    private fun follow(userID: Int, index: Int) {
        // The request carries type=0 and the token as query parameters. Its response is parsed
        // with NewAuthorDetailActivity's FollowRes.
        Fuel.post(
            "${Constraint.serverUrl}/plugins/api/user/follow/users/${userID}?type=0&token=${getTOKEN()}"
        )
            .responseObject(NewAuthorDetailActivity.FollowRes.Deserializer()) { req, res, result ->
                val (_, error) = result
                // Fuel's Result destructures into the value and the error, only one of which is
                // set.
                val (userInfo) = result
                if (userInfo != null && error == null) {
                    runOnUiThread {
                        userInfo.data?.apply {
                            // The row is dropped only when the server reports that the user is no
                            // longer followed. The count goes down by one, so the adapter's
                            // getItemCount shrinks to match the notifyItemRemoved call.
                            if (!is_user_follow) {
                                Tools.NewToast(this@FollowMeActivity, "此作者已经取消关注")
                                lists.removeAt(index)
                                totalCount --
                                recyclerview.adapter?.notifyItemRemoved(index)
                            }
                        }
                    }
                }
            }
    }


    /**
     * Gson fills fields by name through reflection and ignores Kotlin's non-null types, so `data`
     * or `list` can still be null at runtime. That is why loadData checks them.
     */
    private data class FollowerRes(val code: Int, val data: FollowerData){

        class Deserializer: ResponseDeserializable<FollowerRes> {
            override fun deserialize(content: String): FollowerRes? {
                return Gson().fromJson<FollowerRes>(content, FollowerRes::class.java)
            }


        }
    }

    private data class FollowerData(val count: Int, val list: ArrayList<Follower>){

        class Deserializer: ResponseDeserializable<FollowerData> {
            override fun deserialize(content: String): FollowerData? {
                return Gson().fromJson<FollowerData>(content, FollowerData::class.java)
            }
        }
    }

    /**
     * Rows bind only `nickname`, `created` and `avatar`. `user_id` is the id sent with the
     * unfollow request.
     */
    data class Follower(val id: Int, val user_id: Int, val fk_user_id: Int, val avatar: String, val full_avatar: String, val nickname: String, val created: String) {
        class Deserializer : ResponseDeserializable<Follower> {
            override fun deserialize(content: String): Follower? =
                Gson().fromJson(content, Follower::class.java)
        }
    }


    var lists = ArrayList<Follower>()
    private fun loadData(page: Int = 1, type: Int = 0, callback: ()->Unit){
        // The page number and the page size of 20 are path segments, while type and token are
        // passed as query parameters.
        Fuel.get("${Constraint.serverUrl}/plugins/api/user/follow/users/${page}/20", listOf("type" to type, "token" to getTOKEN()))
            .responseObject(FollowerRes.Deserializer()) { req, res, result ->
                runOnUiThread {
                    swipe_refresh.isRefreshing = false
                }
                val (followerRes) = result
                val (_, error) = result

                // If the check fails, nothing is changed and the callback is not run. The spinner
                // still stops.
                if (followerRes != null && followerRes.data?.list != null && error == null) {
                    // Page 1 replaces the list, and later pages append to it. With 45 followers,
                    // page 1 gives 20 rows, page 2 gives 40 and page 3 gives 45.
                    if(page == 1){
                        lists.clear()
                    }
                    // Every page overwrites the total, so the row count follows the server's
                    // current figure.
                    totalCount = followerRes.data.count
                    lists.addAll(followerRes.data.list)
                    runOnUiThread({
                        recyclerview.adapter?.notifyDataSetChanged()
                        // Nudge the list shortly after the update so the new rows get laid out
                        Timer(
                            "bug fix",
                            false
                        ).schedule(object : TimerTask() {
                            override fun run() {
                                this@FollowMeActivity.runOnUiThread(object :
                                    Runnable {
                                    override fun run() {
                                        // This scrolls down by the view's scrollY plus 5 pixels,
                                        // 64 ms after the data change.
                                        recyclerview.smoothScrollBy(
                                            0,
                                            recyclerview.scrollY + 5
                                        )
                                    }
                                })
                            }
                        }, 64)
                    })
                    // Runs only after a successful page. loadMore relies on this to reopen the
                    // paging gate.
                    callback()
                }
            }
    }

    private fun refresh(){
        this@FollowMeActivity.runOnUiThread(object :Runnable{
            override fun run() {
                swipe_refresh.isRefreshing = true
                // Clearing `lists` also empties the adapter, which holds the same list.
                // totalCount, loadPage and isLoadingMore are reset together so that the next
                // scroll starts paging again from page 2.
                lists.clear()
                totalCount = 0
                loadPage = 1
                isLoadingMore = true
                (recyclerview.adapter as MyAdapter?)?.datas?.clear()
                recyclerview.adapter?.notifyDataSetChanged()
                // Page 1 is requested 800 ms after the list is emptied, from the timer's thread,
                // and it reuses loadData's page-1 replace path.
                Timer("init data", false).schedule(object: TimerTask() {
                    override fun run() {
                        loadData {  }
                    }
                },800)


            }
        })
    }
    private fun loadMore(){
        // The page number is advanced before the request and is not rolled back if the request
        // fails.
        loadPage++
        loadData(loadPage){
            isLoadingMore = true
        }
    }

    inner class MyAdapter(val datas: ArrayList<Follower>)
        : androidx.recyclerview.widget.RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.follower_list_cell, parent, false)
            return MyViewHolder(view)
        }

        override fun getItemCount(): Int {
            // This returns the server total rather than `datas.size`, so rows exist for data not
            // yet loaded. With 45 followers and 20 loaded there are 45 rows, and positions 20 to
            // 44 bind empty.
            return totalCount
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Positions between datas.size and totalCount have no data yet, so the row is shown
            // empty rather than with the content of the row it was recycled from.
            if(position > datas.size - 1){
                holder.mianTitle.text = ""
                holder.lable1.text = ""
                Glide.with(this@FollowMeActivity).clear(holder.image_view)
                return
            }
            holder.apply{
                mianTitle.text = datas[position].nickname
                lable1.text = "创建于 " + Tools.getYyyymmdd(datas[position].created)
                // The follow button is hidden on filled rows. Empty rows leave it as it is in the
                // recycled view.
                follow_btn.visibility = View.INVISIBLE
                Glide.with(this@FollowMeActivity).load(datas[position].avatar).into(image_view)
            }
        }

        var listener: ((String, Int)->Unit)? = null
        /**
         * initRecycleView registers a handler here that opens the unfollow dialog when `name` is
         * "unfollow".
         */
        fun setMyListener(listener: (String, Int)->Unit){
            this.listener = listener
        }


        inner class MyViewHolder(val view: View)
            : androidx.recyclerview.widget.RecyclerView.ViewHolder(view){
            /**
             * Views are looked up once per inflated cell and then reused each time the holder is
             * bound.
             */
            var mianTitle = view.findViewById<TextView>(R.id.main_title)
            var lable1 = view.findViewById<TextView>(R.id.lable1)
            val other_title = view.findViewById<TextView>(R.id.other_title)
            val image_view = view.findViewById<ImageView>(R.id.image_view)
            val follow_btn = view.findViewById<Button>(R.id.follow_btn)

        }
    }

    inner class EvenItemDecoration: androidx.recyclerview.widget.RecyclerView.ItemDecoration(){
        /**
         * Spacing in dp passed to getDp2px: the first row gets 8 on top and the others 4, and
         * every row gets 8 on each side. The last row by `totalCount` gets 58 below, so with 45
         * followers that is position 44. Every other row gets 4 below.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: androidx.recyclerview.widget.RecyclerView,
            state: androidx.recyclerview.widget.RecyclerView.State
        ) {
            parent.let {
                // This can be NO_POSITION (-1) for a view being removed. Such a view gets the 4 dp
                // top, and it gets the 58 dp bottom only when totalCount is 0.
                val itemPosition = parent.getChildAdapterPosition(view)
                if (itemPosition == 0) {
                    outRect.top = getDp2px(8)
                } else {
                    outRect.top = getDp2px(4)
                }
                outRect.left = getDp2px(8)
                outRect.right = getDp2px(8)

                if (itemPosition == totalCount - 1) {
                    outRect.bottom = getDp2px(58)
                } else {
                    outRect.bottom = getDp2px(4)
                }
            }
        }
    }

}
