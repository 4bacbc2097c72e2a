/*
 * Shows one author's articles in a vertical RecyclerView and pages them from the server, 20 per
 * request, using Fuel for the GET and Gson to parse it into NewsRes. loadData fetches one page,
 * replaces the list on page 1 or appends to it otherwise, stores the server's total in totalCount
 * and then refreshes the adapter on the UI thread. The adapter and the item decoration both read
 * totalCount, so the list is as long as the server total, with blank rows for items not loaded
 * yet. Scrolling onto a blank row calls loadMore, gated by isLoadingMore, and swipe-to-refresh
 * resets the paging state and reloads page 1.
 */
package com.brilano.sphereviewapp.fragment._new.author

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity._new.NewNewsPreviewActivity
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.Timer
import java.util.TimerTask

/**
 * userID is not kept as a field; the init block copies it into the arguments, and user_id reads it
 * from there.
 */
class AuthorArtcleFragment constructor(userID: Int = 0): BaseFragmet() {
    /**
     * datas starts as the same list object the fragment passes in, which is news, so news.addAll
     * in loadData reaches the adapter without copying.
     */
    inner class MyAdapter(val mdatas: ArrayList<News>): RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        var listener: ((String ,Int)->Unit)? = null
        var datas: ArrayList<News> = mdatas

        /**
         * The only command sent is "open", together with the tapped article's id.
         */
        fun setMyListener(mListener: (String, Int) -> Unit){
            listener = mListener
        }
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var mianTitle = view.findViewById<TextView>(R.id.main_title)
            var sub_title = view.findViewById<TextView>(R.id.sub_title)
            val other_title = view.findViewById<TextView>(R.id.other_title)
            val image_view = view.findViewById<ImageView>(R.id.image_view)
        }

        /**
         * The row is inflated with parent for its layout params but is not attached, as
         * RecyclerView attaches it itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.recycle_item, parent, false)
            return MyViewHolder(view)
        }

        /**
         * Each bind sets a new click listener on the row view, which replaces the one left by an
         * earlier binding of this holder.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    println("LLL")
                    // The position is read at click time, and a row not loaded yet opens nothing.
                    val index = holder.adapterPosition
                    if (index in datas.indices) listener?.invoke("open",datas[index].id)
                }
            })
            // Rows counted by totalCount but not yet loaded have no entry in datas, so they are
            // shown empty rather than with the content of the row they were recycled from.
            if(position > datas.size - 1){
                holder.mianTitle.text = ""
                holder.sub_title.text = ""
                holder.other_title.text = ""
                Glide.with(this@AuthorArtcleFragment).clear(holder.image_view)
                return
            }
            holder.mianTitle.text = datas[position].title
            holder.sub_title.text =
                datas[position].status_text + " " + Tools.getYyyymmdd(datas[position].created)
            // Builds the stats line from seecount, praisecount and comment_count, in that order.
            holder.other_title.text = "阅读${datas[position].seecount} 点赞${datas[position].praisecount} 评论${datas[position].comment_count}"
            // Glide is bound to the fragment's lifecycle, and a new load into a recycled ImageView
            // replaces that view's previous request.
            Glide.with(this@AuthorArtcleFragment).load(datas[position].full_cover_url).into(holder.image_view)
        }

        // Total reported by the server, which may exceed the items loaded so far
        override fun getItemCount(): Int {
            return totalCount
        }
    }


    /**
     * The first row gets 8dp above it and later rows 4dp, every row gets 8dp on both sides, and
     * the last row by totalCount gets 58dp below it. For example, with totalCount 3 the row at
     * position 2 gets the 58dp bottom.
     */
    inner class EvenItemDecoration() : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                outRect.top = getDp2px(8)
            } else {
                outRect.top = getDp2px(4)
            }
            outRect.left = getDp2px(8)
            outRect.right = getDp2px(8)
            if (position == totalCount - 1) {
                outRect.bottom = getDp2px(58)
            } else {
                outRect.bottom = getDp2px(4)
            }
        }
    }

    /**
     * totalCount is the server's count and sizes both the adapter and the decoration. news holds
     * only the rows loaded so far.
     */
    private var totalCount = 0
    private var news = arrayListOf<News>()
    /**
     * isLoadingMore being true means another page may be requested. loadPage is the last page
     * number asked for.
     */
    private var isLoadingMore = true
    private var loadPage = 1
    private var type_id = -1
    /**
     * Read from the arguments on each use; the init block always puts userID there.
     */
    private val user_id get() = requireArguments().getInt("userID")

    private lateinit var _view: View

    /**
     * The spinner is shown at once because initRecycleView starts the first load; loadData's
     * response turns it off.
     */
    private fun initView(view: View) {
        swipe_refresh = view.findViewById(R.id.swipe_refresh)
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener {
            refresh()
        }
    }


    /**
     * Must run after initView, because loadData's response uses swipe_refresh.
     */
    private fun initRecycleView() {
        val linerLayoutManager = LinearLayoutManager(getActivity())
        linerLayoutManager.orientation = RecyclerView.VERTICAL
        val adapter = MyAdapter(news)
        adapter.setMyListener({ cmd, id ->
            if (cmd == "open") {
                if (getActivity() == null) return@setMyListener
                val url = "https://editor.panorama.example/webapp/#/news/" + id
                val intent = Intent(getActivity(), NewNewsPreviewActivity::class.java)
                intent.putExtra("url", url)
                Tools.startActivityForResult(false, requireActivity(), intent)
            }
        })
        // recycle_view is assigned before loadData is called, because the response handler uses
        // it.
        recycle_view = _view.findViewById<RecyclerView>(R.id.recyclerview).apply {
            setHasFixedSize(true)
            layoutManager = linerLayoutManager
            this.adapter = adapter
            addItemDecoration(EvenItemDecoration())
            this.isClickable = true
            this.isFocusable = true
        }
        recycle_view.addOnScrollListener(scrollListener)
        loadData {}
    }


    private lateinit var swipe_refresh: SwipeRefreshLayout
    private lateinit var recycle_view: RecyclerView
    /**
     * Asks for the next page once the last visible position reaches news.size, that is, once a
     * blank row is on screen, and only while scrolling down. For example, with 20 loaded and
     * totalCount 45, the last visible position reaching 20 requests page 2. isLoadingMore is
     * cleared first so further scroll events do not send a second request.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val lm = recyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItemPosition = lm.findLastVisibleItemPosition()
            val totalItemCount = lm.itemCount
            if (lastVisibleItemPosition >= news.size) {
                if (dy > 0 && isLoadingMore) {
                    isLoadingMore = false
                    loadMore()
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Builds the view and its list in order, since initRecycleView needs _view and the swipe
        // layout.
        _view = inflater.inflate(R.layout.author_pano_fragment, container, false)
        initView(_view)
        initRecycleView()
        return _view
    }

    /**
     * Requests page pageIndex with a page size of 20, and sends type_id, type, user_id, app_type
     * and token as query parameters.
     */
    private fun loadData(
        pageIndex: Int = 1, typeId: Int = -1,
        state: Int = 0
        , callback: () -> Unit
    ) {
        Fuel.get(
            Constraint.serverUrl
                    + "/plugins/api/user/front/news/${pageIndex}/20", listOf(
                "type_id" to typeId
                , "type" to state
                , "user_id" to user_id
                , "app_type" to 1
                ,"token" to getTOKEN()
            )
        ).responseObject(
            NewsRes.Deserializer()
        ) { req, res, result ->
            println(req)
            println(res)
            // The spinner is turned off for every response, including failed ones.
            activity?.runOnUiThread { swipe_refresh.isRefreshing = false }
            val (news_res, err) = result
            // Gson can leave list null even though its type is non-null, so it is checked here. On
            // failure nothing is changed and callback is not run.
            if (news_res == null || news_res!!.data.list == null || err != null) {
                return@responseObject
            }
            // Page 1 replaces the list, and later pages are appended.
            if (pageIndex == 1) {
                news.clear()
            }
            // totalCount and news are both updated before the adapter is notified, so the row
            // count and the data agree when it rebinds.
            totalCount = news_res!!.data.count
            news.addAll(news_res!!.data.list)
            activity?.runOnUiThread {
                recycle_view.adapter?.notifyDataSetChanged()
                // 64ms after the refresh, the list is scrolled down by its scrollY plus 5 pixels.
                // A downward scroll reaches scrollListener, so if blank rows are still in view the
                // next page can be requested.
                Timer("bug fix", false).schedule(object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread {
                            recycle_view.smoothScrollBy(0, recycle_view.scrollY + 5)
                        }
                    }
                }, 64)
            }
            // Runs right after the UI work is posted, not after it finishes.
            callback()
        }

    }

    /**
     * Resets all paging state and empties the list on the UI thread, then reloads page 1 with
     * type_id after an 800ms Timer delay.
     */
    private fun refresh() {
        activity?.runOnUiThread {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            loadPage = 1
            isLoadingMore = true
            (recycle_view.adapter as MyAdapter?)?.datas?.clear()
            (recycle_view.adapter as MyAdapter?)?.notifyDataSetChanged()
            Timer("init data", false).schedule(object : TimerTask() {
                override fun run() {
                    loadData(typeId = type_id) {}
                }
            }, 800)
        }
    }

    /**
     * The pre-increment makes the first loadMore ask for page 2, and the callback allows the next
     * request.
     */
    private fun loadMore() {
        loadData(
            pageIndex = ++loadPage
        ) { isLoadingMore = true }
    }

    /**
     * Matches a JSON reply of the form code plus data, where data holds count and list. Gson fills
     * the fields by name through reflection.
     */
    private data class NewsRes(val code: Int, val data: NewsData) {
        class Deserializer : ResponseDeserializable<NewsRes> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, NewsRes::class.java)
        }
    }

    private data class NewsData(val count: Int, val list: ArrayList<News>) {
        class Deserializer : ResponseDeserializable<NewsData> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, NewsData::class.java)
        }
    }

    /**
     * Each property name matches a JSON key, because Gson maps fields by name.
     */
    data class News(
        val id: Int,
        val full_cover_url: String,
        val title: String,
        val status_text: String,
        val created: String,
        val comment_count: Int,
        val praisecount: Int,
        val seecount: Int
    ) {
        class Deserializer : ResponseDeserializable<News> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, News::class.java)
        }
    }
    /**
     * The author id is kept in the arguments, which the system hands back when it re-creates the
     * fragment through the no-arg constructor.
     */
    init {
        // Runs in every constructor call, so the arguments always hold userID, or 0 when none is
        // given.
        arguments = Bundle().apply { putInt("userID", userID) }
    }
}
