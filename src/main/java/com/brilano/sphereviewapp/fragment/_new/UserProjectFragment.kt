/*
 * Shows the signed-in user's panoramas as a two-column grid that loads 20 items per page from the
 * server, and opens a tapped item in a web view activity. initView builds the adapter over the
 * shared userSphereDatas list, sets up pull-to-refresh and the scroll listener, then requests page
 * 1. Each response stores the server's total count on both the fragment and the adapter, appends
 * rows and redraws the grid. The grid is sized by that total, so rows not yet fetched show blank,
 * and scrolling onto them requests the next page. Without a token no request is made and the
 * refresh spinner stops.
 */
package com.brilano.sphereviewapp.fragment._new

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.UserSphereView
import com.brilano.sphereviewapp.UserSphereViewDataItem
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment
import java.util.Timer
import java.util.TimerTask

class UserProjectFragment:BaseFragmet() {
    private lateinit var _view:View
    lateinit var swipe_refresh:SwipeRefreshLayout
    var totalCount = 0
    lateinit var recyclerView: RecyclerView
    /**
     * True while no page request is outstanding; the scroll listener clears it before calling
     * loadMore, and every response sets it back, whether or not the request succeeded.
     */
    var isLoadingMore:Boolean = true
    ////我的导览页 数据
    var userSphereDatas = ArrayList<UserSphereViewDataItem>()

    /**
     * The constructor stores the fragment's own ArrayList instance in datas, so rows appended to
     * userSphereDatas show up after notifyDataSetChanged without giving the adapter a new list.
     */
    inner class MyAdapter(myDataset: ArrayList<UserSphereViewDataItem>):
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        private val myDataset: ArrayList<UserSphereViewDataItem>
        var listener: ((cmd: String,index:Int) -> Unit)? = null
        var datas = ArrayList<UserSphereViewDataItem>()
        // Set by the fragment from each non-empty response and returned by getItemCount, so it
        // stays 0 and the grid shows nothing until the first page arrives.
        var totalCount:Int = 0

        fun setMyListener(l:((cmd: String,index:Int) -> Unit)){
            listener = l
        }


        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var title: TextView = view.findViewById(R.id.title)
            var lable1: TextView = view.findViewById(R.id.lable1)
            var lable2: TextView = view.findViewById(R.id.lable2)
            var lable3: TextView = view.findViewById(R.id.lable3)
            var lable4: TextView = view.findViewById(R.id.lable4)
            var lable5: TextView = view.findViewById(R.id.lable5)
            var cover: ImageView = view.findViewById(R.id.cover)
            var content_view:CardView = view.findViewById(R.id.content_view)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {
            // create a new view
            val adapterLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.new_style_pano_cell, parent, false)
            return MyViewHolder(adapterLayout)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            //列表项数可能多于已加载的数据，超出部分显示为空
            if (position > datas.size - 1) {
                // A recycled holder may still show an earlier item, so the title, labels and cover
                // are reset and the click listener is removed; otherwise a tap here would open an
                // index that is not loaded yet.
                holder.title.text = ""
                holder.lable1.text = ""
                holder.lable2.text = ""
                holder.lable3.text = ""
                Glide.with(this@UserProjectFragment).clear(holder.cover)
                holder.content_view.setOnClickListener(null)
                return;
            }

            holder.title.text = datas.get(position).pano_name
            // Counts are formatted by Tools.getTextReading before display, and lable4 is hidden on
            // every loaded row.
            holder.lable1.text = Tools.getTextReading(datas.get(position).seecount)
            holder.lable2.text = datas.get(position).user_nickname
            holder.lable3.text = Tools.getTextReading(datas.get(position).praisecount)
            holder.lable4.visibility = View.INVISIBLE

            Glide.with(this@UserProjectFragment).load(datas.get(position).full_icon_src).into(holder.cover)

            holder.content_view.setOnClickListener {
                // Only the position is passed on; the fragment's listener looks up the item and
                // checks that it is loaded.
                listener?.invoke("open",position)
            }
        }


        // Uses the server's total count, not the loaded size, so the list can be taller than the
        // loaded data. Rows past the loaded data show empty until their page arrives.
        override fun getItemCount(): Int {
            return totalCount
        }

        init {
            datas = myDataset
            this.myDataset = myDataset
        }
    }

    /**
     * Splits horizontal gaps so every cell in a row of column cells gets the same total inset,
     * (column + 1) * space / column, with an outer edge of space. For example, with space 10 and
     * column 2, totalSpace is 30 and itemSpace is 15. Index 0 gets left 10 and right 5. Index 1
     * has leftItemCount 1, so it gets left 20 - 15 = 5 and right 30 - 20 = 10. That gives 10 at
     * each outer edge and 5 + 5 between the cells.
     */
    inner class EvenItemDecoration constructor(space: Int, column: Int) :
        RecyclerView.ItemDecoration() {
        private val space: Int
        private val column: Int
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val index = parent.getChildAdapterPosition(view)
            val totalSpace: Int = (column + 1) * space //总的空白间距
            val itemSpace = totalSpace / column //实际每个item应该有的空白间距
            val leftItemCount = index % column
            outRect.left = (leftItemCount + 1) * space - leftItemCount * itemSpace
            outRect.right = itemSpace * (leftItemCount + 1) - (leftItemCount + 1) * space
            if (index >= column) {
                //非第一行，都有上间距
                outRect.top = space
            }
            // Positions 0 and 1 form the first row of the two-column grid this fragment builds, so
            // their top inset is twice space, while later rows get space.
            if (index == 0 || index == 1) {
                outRect.top = space * 2 //前两个item上间距加倍
            }
        }

        init {
            this.space = space
            this.column = column
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, 
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _view = inflater.inflate(R.layout.new_user_project_fragment, container, false)
        initView(_view)
        return _view
    }

    private fun initView(view: View) {
        swipe_refresh = view.findViewById(R.id.swipe_refresh)
        // The spinner starts on before the first load; loadUserSphereViewDatas turns it off,
        // including when there is no token.
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener { reload() }
        val layoutManager = GridLayoutManager(context,2)
        val adapter = MyAdapter(this.userSphereDatas)
        adapter.setMyListener { cmd, position ->
            if (cmd.equals("open")) {
                // Ignores taps on a row whose data has not arrived, because the grid can be taller
                // than userSphereDatas.
                if (position > userSphereDatas.size - 1)
                    return@setMyListener

                if (activity == null){
                    return@setMyListener
                }
                val intent =
                    Intent(context, SphereWebViewActivity::class.java)
                // The page address is Constraint.panoUrl followed by the item's pano_id, passed in
                // the "url" extra.
                intent.putExtra(
                    "url",
                    Constraint.panoUrl + "" + userSphereDatas.get(position).pano_id
                )
                // A non-daemon Timer fires once after 270 ms on its own thread, so the task moves
                // back to the UI thread before starting the activity. activity is read again there
                // because the fragment may have detached during the delay.
                val showOpenActivityTimer = Timer(
                    "open sphere",
                    false
                )
                showOpenActivityTimer.schedule(object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread(Runnable {
                            Tools.jumpToOtherAcitvity(false, activity!!,intent)
                        })
                    }
                }, 270)
            }
        }
        val rv: RecyclerView = view.findViewById(R.id.recyclerview)
        rv.setHasFixedSize(true)
        rv.layoutManager = layoutManager
        rv.adapter = adapter
        // The 10 dp gap is converted to pixels, and the column count of 2 matches the
        // GridLayoutManager span count.
        rv.addItemDecoration(
            EvenItemDecoration(
                HomeFragment.dp2px(10f),
                2
            )
        )
        this.recyclerView = rv

        // The listener is added after the layout manager is set, so its cast of layoutManager to
        // GridLayoutManager holds.
        rv.addOnScrollListener(scrollListener)

        loadUserSphereViewDatas()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            var layoutManage: GridLayoutManager = recyclerView.layoutManager as GridLayoutManager
            when (layoutManage){
                is GridLayoutManager -> {

                    // For example, with 20 rows loaded, showing position 20 or later while
                    // scrolling down starts the request for page 2.
                    val lastVisibleItemPosition =
                        layoutManage.findLastVisibleItemPosition()
                    val totalItemCount = layoutManage.itemCount

                    // Fires only when scrolling down onto the unloaded rows. isLoadingMore stops
                    // another page request until the current response returns.
                    if (lastVisibleItemPosition >= userSphereDatas.size && dy > 0 && isLoadingMore){
                        isLoadingMore = false
                        loadMore()
                    }
                }
            }
        }
    }

    /**
     * Page number of the latest request; loadMore increments it and reload resets it to 1.
     */
    private var userSphereLoadPage = 1
    /** Reloads page 1, as pulling to refresh does; the login card calls it after a login. */
    fun reload() {
        userSphereLoadPage = 1
        loadUserSphereViewDatas()
    }

    private fun loadMore() {
        userSphereLoadPage = userSphereLoadPage + 1
        loadUserSphereViewDatas(userSphereLoadPage)
    }

    private fun loadUserSphereViewDatas(page:Int = 1) {
        var _token = TOKEN
        // Without a token no request is sent; the spinner is stopped on the UI thread and the list
        // is left as it is.
        if (_token == null || _token.isNullOrEmpty()) {
            activity?.runOnUiThread {
                swipe_refresh.isRefreshing = false
            }
            return
        }
        //显示下拉刷新
        activity?.runOnUiThread {
            swipe_refresh.isRefreshing = true
        }
        val parameters = listOf("cateid" to "0", "token" to _token)

        // Page 1 empties the shared list before the request is sent, so a reload replaces the rows
        // instead of appending to them; the adapter is not notified until the response arrives.
        if (page == 1) {
            userSphereDatas.clear()
        }


        // The path carries the page number and a fixed page size of 20, while cateid 0 and the
        // token are sent as parameters; the response is parsed by UserSphereView.Deserializer.
        Fuel.get(
            Constraint.serverUrl + "/api/user/panos/"+page+"/20",
            parameters = parameters
        ).responseObject(UserSphereView.Deserializer()) { req, res, result ->
            activity?.runOnUiThread {
                swipe_refresh.isRefreshing = false
            }
            // Reset on every response, including failures, so the scroll listener can ask for a
            // page again.
            isLoadingMore = true
            val (userSpheres, err) = result
            if (err == null && userSpheres != null) {
                // An empty later page leaves both the rows and totalCount unchanged; an empty first
                // page shows the emptied list with the server's count.
                if (userSpheres.data.list.isEmpty() && page != 1) {
                } else {
                    // The count is also copied into the adapter because getItemCount reads the
                    // adapter's own field, not the fragment's.
                    this.totalCount = userSpheres.data.count
                    recyclerView.adapter.let {
                        if (it !=null){
                            (it as MyAdapter).totalCount = this.totalCount
                        }
                    }

                    userSphereDatas.addAll(userSpheres.data.list)

                    activity?.runOnUiThread {
                        // The rows and count are already updated at this point; only the redraw is
                        // posted to the UI thread.
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

}
