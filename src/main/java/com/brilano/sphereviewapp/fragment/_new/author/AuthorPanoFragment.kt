package com.brilano.sphereviewapp.fragment._new.author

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
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment
import java.util.Timer
import kotlin.concurrent.schedule

class AuthorPanoFragment(userID: Int = 0): BaseFragmet(){
    // The author id is kept in the arguments, which the system hands back when it re-creates the
    // fragment through the no-arg constructor.
    init { arguments = Bundle().apply { putInt("userID", userID) } }
    private val user_id get() = requireArguments().getInt("userID")
    private var _view: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipe_refresh: SwipeRefreshLayout

    private var totalCount = 0
    /**
     * While true, a scroll past the loaded items may request the next page.
     */
    private var isLoadingMore = true

    private var userSphereDatas = ArrayList<AuthorPannoDataItem>()
    private var userSphereLoadPage = 1

    private var keyWord = ""
    private var order = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _view = inflater.inflate(R.layout.author_pano_fragment, container, false)
        initView(_view!!)
        println("!!!!!"+ user_id)
        return _view
    }
    /**
     * Keyword is always replaced, but a stored order is replaced only by a non-empty one. This
     * request sends the argument, while refresh and paging send the stored fields.
     */
    fun search(keyWord: String = "", order: String = "") {
        this.keyWord = keyWord
        if (order.count() > 0) {
            this.order = order
        }
        swipe_refresh.isRefreshing = true
        userSphereLoadPage = 1
        // Runs the load 500 ms later, back on the UI thread, with the spinner already showing.
        Timer("init data", false).schedule(500) {
            activity?.runOnUiThread { loadUserSphereViewDatas(1, user_id, keyWord, order) }
        }
    }
    private fun initView(view: View) {
        swipe_refresh = view.findViewById(R.id.swipe_refresh)
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                userSphereLoadPage = 1
                loadUserSphereViewDatas(1, user_id, keyWord, order)
            }
        })
        val layoutManager = GridLayoutManager(context, 2)
        val adapter = MyAdapter(userSphereDatas)
        adapter.setMyListener() { cmd, position ->
            if (cmd == "open") {
                // The list may have been cleared or reloaded since the cell was bound, so the
                // index is checked again.
                if (position > userSphereDatas.count() - 1) return@setMyListener
                if (activity == null) return@setMyListener
                var intent = Intent(context, SphereWebViewActivity::class.java)
                intent.putExtra("url", Constraint.panoUrl + userSphereDatas[position].pano_id)
                // Navigation waits 270 ms on a Timer thread, then returns to the UI thread.
                Timer("open sphere", false).schedule(270) {
                    activity?.runOnUiThread() {
                        Tools.jumpToOtherAcitvity(false, requireActivity(), intent) }
                }
            }
        }
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = adapter
            addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10F),2))
        }
        recyclerView.addOnScrollListener(scrollListener)
        loadUserSphereViewDatas(1, user_id)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            val itemCount = layoutManager.itemCount
            // Item count is the server total, so the last visible position reaches the loaded size
            // only once the user scrolls into rows not yet fetched. It fires on downward scrolls
            // only, and only while the gate is open.
            if ( lastVisibleItemPosition >= userSphereDatas.size && dy > 0 && isLoadingMore ) {
                // Closes the gate so further scroll events do not request the same page again. The
                // response callback reopens it.
                isLoadingMore = false
                loadMore()
            }
        }
    }

    private fun loadMore(){
        // The page number advances only once the page has landed, so a failed page is asked again.
        loadUserSphereViewDatas(userSphereLoadPage + 1, user_id, keyWord, order)
    }
    private fun loadUserSphereViewDatas(page: Int, userID: Int, keyword: String = "", orderby: String = ""){
        if (TOKEN == null) return
        // The view is touched through runOnUiThread, which runs at once on the UI thread.
        activity?.runOnUiThread() { swipe_refresh.isRefreshing = true }
        // Page 1 empties the list before the request is sent, so a refresh starts from an empty
        // dataset.
        if (page == 1) userSphereDatas.clear()
        val data = listOf("pageIndex" to page,
            "pageSize" to 20,
            "user_id" to userID,
            "keyword" to keyword,
            "orderby" to orderby)
        Fuel.post(Constraint.serverUrl + "/api/frontpano/searchpano", data)
            .responseObject(PanoRes.Deserializer()) { req, res, result ->
                println(req)
                println(res)
                activity?.runOnUiThread() { swipe_refresh.isRefreshing = false }
                // Reopened whether the request succeeded, failed or returned an empty list, so a
                // failed page can be retried by scrolling.
                isLoadingMore = true
                // Fuel's Result carries the value in component1 and the error in component2. Data
                // is used only when there is no error.
                if (result.component2() == null && result.component1() != null) {
                    val response = result.component1()
                    userSphereLoadPage = page
                    totalCount = response!!.data.count
                    (recyclerView.adapter as MyAdapter?)?.totalCount = totalCount // set total count
                    userSphereDatas.addAll(response.data.list)
                    this@AuthorPanoFragment.activity?.runOnUiThread() {
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }
    }
    // ==================================================================================
    inner class MyAdapter(myDataset: ArrayList<AuthorPannoDataItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        private val myDataset = myDataset
        var datas = ArrayList<AuthorPannoDataItem>()
        var totalCount = 0

        var listener: ((String, Int) -> Unit)? = null

        init {
            datas = myDataset
        }

        fun setMyListener(listener: (String, Int)->Unit){
            this.listener = listener
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var title = view.findViewById<TextView>(R.id.title)
            var lable1 = view.findViewById<TextView>(R.id.lable1)
            var lable2 = view.findViewById<TextView>(R.id.lable2)
            var lable3 = view.findViewById<TextView>(R.id.lable3)
            var lable4 = view.findViewById<TextView>(R.id.lable4)
            var lable5 = view.findViewById<TextView>(R.id.lable5)
            var cover = view.findViewById<ImageView>(R.id.cover)
            var content_view = view.findViewById<CardView>(R.id.content_view)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorPanoFragment.MyAdapter.MyViewHolder {
            // Create a new view, which defines the UI of the list item
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.new_style_pano_cell, parent, false)
            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if (position > datas.count() -1) {
                // A cell counted by the total but not loaded yet is shown empty, not with the
                // content of the cell it was recycled from.
                holder.title.text = ""
                holder.lable1.text = ""
                holder.lable2.text = ""
                holder.lable3.text = ""
                Glide.with(this@AuthorPanoFragment.requireActivity()).clear(holder.cover)
                holder.content_view.setOnClickListener(null)
                return
            }
            holder.title.text = datas[position].pano_name
            holder.lable1.text = Tools.getTextReading(datas[position].seecount)
            holder.lable2.text = datas[position].user_nickname
            holder.lable3.text = Tools.getTextReading(datas[position].praisecount)
            holder.lable4.visibility = View.INVISIBLE
            Glide.with(this@AuthorPanoFragment.requireActivity()).load(datas[position].icon_src).into(holder.cover)
            holder.content_view.setOnClickListener() {
                // Uses the position captured when the cell was bound.
                this@MyAdapter.listener?.invoke("open", position)
            }
        }

        // Return the total item count reported by the server (invoked by the layout manager)
        override fun getItemCount() = totalCount
    }
    //====================================== utils ======================================
    inner class EvenItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            var position = parent.getChildAdapterPosition(view)
            val columns = column
            // Spreads the gaps so edge and middle gaps are equal. With space 10 and 2 columns,
            // offset is 15. Column 0 gets left 10 and right 5. Column 1 gets left 5 and right 10.
            // That makes 10 at each edge and 10 between the columns.
            val offset = space * (columns + 1) / columns
            outRect.left = space * (position % columns + 1) - offset * (position % columns)
            outRect.right = offset * ((position % columns) + 1) - space * ((position % columns) + 1)
            if (position >= columns) {
                outRect.top = space
            }
            // Positions 0 and 1 form the first row only because there are two columns. That row
            // gets a double top gap.
            if (position == 0 || position == 1) {
                outRect.top = space * 2
            }
        }
    }
    data class AuthorPannoDataItem(
        var icon_src: String = "",
        var pano_name: String = "",
        var seecount: Int = 0,
        var praisecount: Int = 0,
        var panoview_url: String = "",
        var pano_id:Int? = null,
        var user_nickname: String? = "-----",
    ){
        class Deserializer : ResponseDeserializable<AuthorPannoDataItem> {
            override fun deserialize(content: String): AuthorPannoDataItem =
                Gson().fromJson(content, AuthorPannoDataItem::class.java)
        }
    }
    private data class PanoData(
        val count: Int,
        val list: ArrayList<AuthorPannoDataItem>){
        class Deserializer : ResponseDeserializable<PanoData> {
            override fun deserialize(content: String): PanoData =
                Gson().fromJson(content, PanoData::class.java)
        }
    }
    private data class PanoRes(
        val code: Int,
        val data: PanoData){
        class Deserializer : ResponseDeserializable<PanoRes> {
            override fun deserialize(content: String): PanoRes =
                Gson().fromJson(content, PanoRes::class.java)
        }
    }
}
