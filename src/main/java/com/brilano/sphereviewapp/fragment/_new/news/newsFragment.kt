/*
 * Shows a paged news list with a row of filter buttons above it, one for all news and one per tag
 * fetched from the server. onCreateView builds the filter row and pull-to-refresh first, then
 * starts the tag request, then sets up the list and asks for page 1. Paging state lives in fields
 * that the tag buttons, refresh, the scroll listener and loadData all read and reset: news,
 * totalCount, loadPage, type_id and isLoadingMore. The news list is the same ArrayList the adapter
 * shows, so each reply is added to it directly and then announced with notifyDataSetChanged on the
 * UI thread.
 */
package com.brilano.sphereviewapp.fragment._new.news

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity._new.NewNewsPreviewActivity
import com.brilano.sphereviewapp.Activity._new.dp2px
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.Timer
import kotlin.concurrent.schedule

class newsFragment: BaseFragmet() {
    private lateinit var _view: View
    lateinit var recycle_view: RecyclerView
    lateinit var swipe_refresh: SwipeRefreshLayout
    /**
     * The server's total item count from the last reply. The adapter uses it as its row count and
     * the decoration uses it to find the last row; 0 means an empty list.
     */
    var totalCount = 0
    /**
     * Filled by getTags with the reply sorted by sort ascending; initTagsList makes one button per
     * entry in this order.
     */
    private var tags = ArrayList<Tag>()
    /**
     * Passed by reference into MyAdapter, so clearing or filling this list changes what the
     * adapter binds.
     */
    var news = ArrayList<News>()
    /**
     * True while no page request is in flight; the scroll listener clears it and the loadMore
     * callback sets it back.
     */
    private var isLoadingMore = true
    /**
     * Number of the last page asked for. It is reset to 1 on a filter change or refresh, and
     * loadMore increments it before each request.
     */
    private var loadPage = 1
    /**
     * The tag filter that refresh and loadMore send; -1 means no tag, the same value the all
     * button sets and loadData defaults to.
     */
    var type_id = -1
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // initView must run before getTags, because initTagsList appends tag buttons after the all
        // button and uses swipe_refresh. initRecycleView comes last because it assigns
        // recycle_view and starts the first load.
        _view = inflater.inflate(R.layout.new_user_news_fragment, container, false)
        initView(_view)
        getTags()
        initRecycleView()
        return _view
    }

    /**
     * Sets up the filter row with a leading all button and wires pull-to-refresh; swipe_refresh is
     * only assigned near the end of this method, and every later step uses it.
     */
    private fun initView(view: View) {
        val flow = _view.findViewById<LinearLayout>(R.id.list)!!
        flow.dividerPadding = 5
        flow.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // A fully transparent shape 8dp wide shown as the middle divider gives an 8dp gap between
        // neighbouring buttons.
        val sd = ShapeDrawable()
        sd.intrinsicWidth = 8.dp2px
        sd.alpha = 0
        flow.dividerDrawable = sd
        flow.setPadding(16.dp2px,0,0,0)
        // mutate gives this button its own drawable state, so tinting it later does not recolour
        // other drawables loaded from the same resource.
        val drawable: Drawable = resources.getDrawable(R.drawable.new_capsule_button_background, null).mutate()
        drawable.setTint(Color.parseColor("#ff0110"))
        val button = Button(context)
        button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        button.background = drawable
        button.setTextColor(Color.parseColor("#ff0110"))
        button.minimumHeight = 0
        button.height = 24.dp2px
        button.setPadding(0,0,0,0)
        button.text = " 全部"
        // Clears the list and counts, shows the spinner, then loads page 1 with the default tag of
        // -1 after an 800 ms timer on a background thread, which is why nothing else waits on the
        // load.
        button.setOnClickListener {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            loadPage = 1
            recycle_view.adapter?.notifyDataSetChanged()
            Timer("init data", false).schedule(800) {
                loadData {}
            }
            // Later refresh and loadMore calls read this field, so they keep to the unfiltered
            // list.
            type_id = -1
            // Greys every button in the row and then highlights the tapped one, so only one filter
            // looks selected.
            for (i in 0..flow.childCount) {
                val view = flow.getChildAt(i)
                if (view is Button) {
                    view.background.setTint(Color.parseColor("#909090"))
                    view.setTextColor(Color.parseColor("#909090"))
                }
            }
            if (it is Button) {
                it.background.setTint(Color.parseColor("#ff0110"))
                it.setTextColor(Color.parseColor("#ff0110"))
            }
        }
        flow.addView(button)
        // The spinner starts on so the first load shows progress; loadData turns it off when a
        // reply arrives.
        swipe_refresh = view.findViewById(R.id.swipe_refresh)
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener { refresh() }
    }

    /**
     * Runs on the UI thread from getTags once tags arrive, adding one button per tag after the all
     * button. Each button follows the same click steps as the all button, but with that tag's id.
     */
    internal fun initTagsList() {
        val flow = _view.findViewById<LinearLayout>(R.id.list)!!
        flow.dividerPadding = 5
        flow.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        val sd = ShapeDrawable()
        sd.intrinsicWidth = 8.dp2px
        sd.alpha = 0
        flow.dividerDrawable = sd
        flow.setPadding(16.dp2px,0.dp2px,16.dp2px,0.dp2px)
        for (tag in tags) {
            val drawable: Drawable = resources.getDrawable(R.drawable.new_capsule_button_background, null).mutate()
            drawable.setTint(Color.parseColor("#909090"))
            val button = Button(context)
            button.textAlignment = View.TEXT_ALIGNMENT_CENTER
            button.setTextColor(Color.parseColor("#909090"))
            button.background = drawable
            button.minimumHeight = 0
            button.height = 24.dp2px
            button.setPadding(0,0,0,0)
            button.text = tag.name
            button.setOnClickListener {
                swipe_refresh.isRefreshing = true
                news.clear()
                totalCount = 0
                loadPage = 1
                recycle_view.adapter?.notifyDataSetChanged()
                Timer("init data", false).schedule(800) {
                    // The tag id is passed explicitly because loadData's own type_id parameter
                    // defaults to -1 and would otherwise shadow this choice.
                    loadData(type_id = tag.id) {}
                }
                type_id = tag.id
                for (i in 0..flow.childCount) {
                    val view = flow.getChildAt(i)
                    if (view is Button) {
                        view.background.setTint(Color.parseColor("#909090"))
                        view.setTextColor(Color.parseColor("#909090"))
                    }
                }
                if (it is Button) {
                    it.background.setTint(Color.parseColor("#ff0110"))
                    it.setTextColor(Color.parseColor("#ff0110"))
                }
            }
            flow.addView(button)
        }
    }

    private fun getTags() {
        // Fuel sends these pairs as query parameters on a GET.
        val params = listOf("token" to getTOKEN())
        Fuel.get(
            Constraint.serverUrl + "/plugins/api/user/front/types/1/100", params
        ).responseObject(
            TagsRes.Deserializer()
        ) { req, res, result ->
            val (tagsRes, e) = result
            println(req)
            println(res)
            if (e == null && tagsRes != null) {
                // An empty tag list leaves only the all button in the row.
                if (tagsRes.data.list.isEmpty()) return@responseObject
                // activity is null once the fragment is detached, in which case the tags are
                // dropped and the row is not built.
                activity?.runOnUiThread{
                    tags.clear()
                    // Sorts the reply list in place before it is copied into tags.
                    tagsRes.data.list.sortBy { it.sort }
                    tags.addAll(tagsRes.data.list)
                    initTagsList()
                }
            } else println(e)
        }
    }

    /**
     * Wires the vertical list, its item-open action, spacing and paging listener, then starts the
     * first load.
     */
    private fun initRecycleView() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        val adapter = MyAdapter(news).apply {
            // Only the "open" command is handled: it builds a preview address from the news id and
            // opens it in NewNewsPreviewActivity.
            setMyListener { cmd, id ->
                if (cmd == "open" && activity != null) {
                    var url = "https://editor.newsapp.example/webapp/#/news/$id"
                    val intent = Intent(activity, NewNewsPreviewActivity::class.java)
                    intent.putExtra("url", url)
                    Tools.startActivityForResult(false, requireActivity(), intent)
                }
            }
        }
        recycle_view = _view.findViewById<RecyclerView>(R.id.recyclerview)
        recycle_view.setHasFixedSize(true)
        recycle_view.layoutManager = layoutManager
        recycle_view.adapter = adapter
        recycle_view.addItemDecoration(EvenItemDecoration())
        recycle_view.isClickable = true
        recycle_view.isFocusable = true
        recycle_view.addOnScrollListener(scrollListener)

        // The initial load uses page 1 and tag -1, the defaults.
        loadData {}
    }

    /**
     * Fetches one page of news for a tag and type. Page 1 replaces the list; later pages append. A
     * success sets totalCount from the reply. The callback runs on success and on failure, and
     * loadMore relies on that to clear its in-flight flag.
     */
    private fun loadData(page: Int = 1, type_id: Int = -1, type: Int = 0, callback: () -> Unit) {
        val params = listOf("type_id" to type_id, "type" to type, "app_type" to -1, "token" to getTOKEN())
        Fuel.get(
            Constraint.serverUrl + "/plugins/api/user/new/news/$page/10", params
        ).responseObject(
            NewsRes.Deserializer()
        ) { req, res, result ->
            println(req)
            println(res)
            // The spinner is turned off for every reply, whether it succeeded or not.
            activity?.runOnUiThread {
                swipe_refresh.isRefreshing = false
            }
            val (newsRes, e) = result
            // A reply counts as a success only if the request raised no error and the body parsed
            // with a non-null data list.
            if (newsRes?.data?.list != null && e == null) {
                if (page == 1) news.clear()
                totalCount = newsRes.data.count
                news.addAll(newsRes.data.list)
                activity?.runOnUiThread {
                    recycle_view.adapter?.notifyDataSetChanged()
                    // nudge the list slightly shortly after the data changed
                    Timer("bug fix", false).schedule(64) {
                        activity?.runOnUiThread {
                            recycle_view.smoothScrollBy(0, recycle_view.scrollY + 5)
                        }
                    }
                }
                callback()
            } else {
                // A failed page is asked for again by the next load.
                loadPage = page - 1
                callback()
            }
        }
    }

    /**
     * Binds rows from datas, which init points at the fragment's news list, so refresh clearing
     * datas also clears news.
     */
    inner class MyAdapter(val mdatas: ArrayList<News>): RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        var listener: ((String, Int) -> Unit)? = null
        var datas = ArrayList<News>()

        init {
            datas = mdatas
        }

        inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {
            var mianTitle: TextView = view.findViewById(R.id.main_title)
            var sub_title: TextView = view.findViewById(R.id.sub_title)
            val other_title: TextView = view.findViewById(R.id.other_title)
            val image_view: ImageView = view.findViewById(R.id.image_view)
        }

        fun setMyListener(listener: ((String, Int) -> Unit)) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

            val v = LayoutInflater.from(parent.context).inflate(R.layout.recycle_item, parent, false)
            return MyViewHolder(v)
        }

        /**
         * The row count is the server's total, not the number loaded, so rows past the loaded
         * items exist and bind empty; this is what lets the scroll listener see positions from
         * news.size on.
         */
        override fun getItemCount(): Int = totalCount

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Set before the empty-row check so loaded rows open their news item by id; the branch
            // below removes it for rows that have no data.
            holder.view.setOnClickListener {
                println("LLL")
                listener?.invoke("open", datas[position].id)
            }
            // Rows between the loaded size and totalCount have no data yet: they show blank and
            // do nothing on a tap.
            if (position > datas.size - 1) {
                holder.view.setOnClickListener(null)
                holder.mianTitle.text = ""
                holder.sub_title.text = ""
                holder.other_title.text = ""
                // Clears any image left in a recycled holder so an empty row shows no picture.
                Glide.with(this@newsFragment).clear(holder.image_view)
                return
            }
            val s = ">>>>>>>>${datas[position].app_type}"
            println(s)
            // Items with app_type 1 show their summary as the main line; all others show their
            // title.
            if (datas[position].app_type == 1) {
                holder.mianTitle.text = datas[position].summary
            } else {
                holder.mianTitle.text = datas[position].title
            }
            // Shows the status text, a space, and the creation date as formatted by
            // Tools.getYyyymmdd.
            holder.sub_title.text = "${datas[position].status_text} ${Tools.getYyyymmdd(datas[position].created)}"
            holder.other_title.text = "阅读${datas[position].seecount} 点赞${datas[position].praisecount} 评论${datas[position].comment_count}"

            Glide.with(this@newsFragment)
                .load(datas[position].full_cover_url)
                .into(holder.image_view)
        }
    }

    /**
     * Gson maps the JSON body onto these classes by field name. Each nested Deserializer hands
     * Fuel the raw body text to parse.
     */
    internal data class TagsRes(val code: Int, val data: TagsData) {
        class Deserializer : ResponseDeserializable<TagsRes> {
            override fun deserialize(content: String) = Gson().fromJson(content, TagsRes::class.java)
        }
    }
    internal data class TagsData(val count: Int, val list: ArrayList<Tag>) {
        class Deserializer : ResponseDeserializable<TagsData> {
            override fun deserialize(content: String) = Gson().fromJson(content, TagsData::class.java)
        }
    }
    internal data class Tag(val id: Int, val name: String, val sort: Int) {
        class Deserializer : ResponseDeserializable<Tag> {
            override fun deserialize(content: String) = Gson().fromJson(content, Tag::class.java)
        }
    }

    internal data class NewsRes(
        val code: Int,
        val data: NewsData
    ) {
        class Deserializer : ResponseDeserializable<NewsRes> {
            override fun deserialize(content: String) = Gson().fromJson(content, NewsRes::class.java)
        }
    }

    internal data class NewsData(
        val count: Int,
        val list: ArrayList<News>
    ) {
        class Deserializer : ResponseDeserializable<NewsData> {
            override fun deserialize(content: String) = Gson().fromJson(content, NewsData::class.java)
        }
    }
    data class News(
        val id: Int,
        val full_cover_url: String,
        val title: String,
        val status_text: String,
        val created: String,
        val comment_count: Int,
        val praisecount: Int,
        val seecount: Int,
        val app_type: Int = -1,
        val summary: String = ""
    ) {
        class Deserializer : ResponseDeserializable<News> {
            override fun deserialize(content: String) = Gson().fromJson(content, News::class.java)
        }
    }

    /**
     * Gives every row 8dp side margins and 4dp above and below. The first row gets 8dp on top
     * instead, and the last row, totalCount - 1, gets 58dp below; with totalCount 35 that is
     * position 34.
     */
    inner class EvenItemDecoration: RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            val itemPosition = parent.getChildAdapterPosition(view)
            if (itemPosition == 0)
                outRect.top = 8.dp2px
            else outRect.top = 4.dp2px
            outRect.left = 8.dp2px
            outRect.right = 8.dp2px

            if (itemPosition == totalCount - 1)
                outRect.bottom = 58.dp2px
            else
                outRect.bottom = 4.dp2px
        }
    }

    /**
     * Asks for the next page when an unloaded row comes into view during a downward scroll.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
            val totalItemCount = linearLayoutManager.itemCount
            // Positions from news.size on are unloaded rows. With 10 loaded and totalCount 35, the
            // next page is requested once the last visible index reaches 10 while scrolling down.
            if (lastVisibleItemPosition >= news.size) {
                if (dy > 0) { // 向下滚动
                    // This flag lets only one page request run at a time. It is set back to true
                    // by the loadData callback, which runs when the reply lands, failed or not.
                    if (isLoadingMore) {
                        isLoadingMore = false
                        loadMore()
                    }
                }
            }
        }
    }

    /**
     * Resets the list but keeps the current tag filter, then reloads page 1 after an 800 ms timer;
     * it runs on the UI thread because it touches the spinner and adapter.
     */
    private fun refresh() {
        activity?.runOnUiThread {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            loadPage = 1
            (recycle_view.adapter as MyAdapter?)?.datas?.clear()
            (recycle_view.adapter as MyAdapter?)?.notifyDataSetChanged()
            Timer("init data", false).schedule(800) {
                loadData(type_id = type_id, type = 0) {}
            }
        }
    }

    /**
     * Moves to the next page and loads it with the current filter; for example, after the first
     * load loadPage goes from 1 to 2. The callback sets isLoadingMore back to true so the scroll
     * listener can ask again.
     */
    private fun loadMore() {
        loadPage++
        loadData(loadPage, type_id) { isLoadingMore = true }
    }
}
