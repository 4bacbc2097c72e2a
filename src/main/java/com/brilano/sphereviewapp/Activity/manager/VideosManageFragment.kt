/*
 * Shows the user's videos as a paged list, with a bar of tag filter buttons above it and a
 * swipe-to-refresh wrapper. On creation it builds the bar's "全部" button, requests the tag list and
 * starts loading page 1 with Fuel. The server's total count sets how many rows exist, so rows past
 * the loaded data stay blank until scrolling pulls in later pages. The news list and totalCount
 * are read by both the adapter and the scroll listener. Row buttons open a preview, start the
 * editor or ask before deleting through helper classes.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.brilano.sphereviewapp.Activity.manager.edit.VideoEditActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.Timer

class VideosManageFragment : BaseFragmet() {
    internal lateinit var recycle_view: RecyclerView
    internal lateinit var swipe_refresh: SwipeRefreshLayout
    /**
     * Row count the adapter reports and the index the decoration treats as last; it can exceed
     * news.size, since blank rows stand in for unloaded items.
     */
    var totalCount: Int = 0
    internal var tags = ArrayList<Tag>()
    /**
     * The same list object is handed to MyAdapter, so rows are bound from whatever this list holds
     * at bind time.
     */
    internal var news = ArrayList<News>()
    private lateinit var _view: View
    /**
     * Starts true so the first downward scroll past the loaded rows may request a page.
     */
    private var isLoadingMore: Boolean = true
    /**
     * Last page requested; loadMore pre-increments it, so the first scroll-triggered request asks
     * for page 2, and loadData resets it on any page-1 load.
     */
    internal var loadPage: Int = 1
    /**
     * Filter used when paging further; loadMore passes it on, while loadData's same-named
     * parameter shadows it and defaults to -1.
     */
    var type_id: Int = -1

    /**
     * The order matters: initView sets up swipe_refresh and the tag bar before initRecycleView
     * starts the first load, and getTags only fires an async request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _view = inflater.inflate(R.layout.new_user_news_fragment, container, false)

        initView(_view)

        getTags()

        initRecycleView()
        return _view
    }

    private fun initView(view: View) {
        // 标签部分初始化
        val tagsListView: LinearLayout = _view.findViewById(R.id.list)
        // A transparent 8dp ShapeDrawable is the divider, so it serves only as spacing between the
        // capsule buttons.
        with(tagsListView) {
            dividerPadding = 5
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = ShapeDrawable().apply {
                intrinsicWidth = getDp2px(8)
                alpha = 0
            }
            setPadding(getDp2px(16), 0, 0, 0)
        }

        // Unlike the grey tag buttons made in initTagsList, the "全部" button is tinted red, along
        // with its text.
        val allBtnTagDrawable = resources.getDrawable(R.drawable.new_capsule_button_background, null)
        allBtnTagDrawable.setTint(Color.parseColor("#ff0110"))

        Button(context).apply {
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            background = allBtnTagDrawable
            setTextColor(Color.parseColor("#ff0110"))
            minimumHeight = 0
            height = getDp2px(30)
            setPadding(0, 0, 0, 0)
            text = " 全部"

            setOnClickListener(VideosInitViewClickListener(this@VideosManageFragment))
        }.let {
            tagsListView.addView(it)
        }


        // 加载框
        swipe_refresh = view.findViewById(R.id.swipe_refresh)
        // The spinner shows from the start, since initRecycleView starts the first load right
        // after this setup.
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refresh()
            }
        })
    }

    /**
     * Adds one grey button per entry in tags after the "全部" button from initView, and sets the
     * bar's padding to 16dp on both sides instead of the left only.
     */
    internal fun initTagsList() {
        val tagsListView: LinearLayout = _view.findViewById(R.id.list)
        with(tagsListView) {
            dividerPadding = 5
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = ShapeDrawable().apply {
                intrinsicWidth = getDp2px(8)
                alpha = 0
            }
            setPadding(getDp2px(16), getDp2px(0), getDp2px(16), getDp2px(0))
        }
        // Nothing is removed first, so each call appends another full set of buttons for the
        // current tags.
        for (tag in tags) {
            val tagDrawable = resources.getDrawable(R.drawable.new_capsule_button_background, null)
            tagDrawable.setTint(Color.parseColor("#909090"))

            Button(context).apply {
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                setTextColor(Color.parseColor("#909090"))
                background = tagDrawable
                minimumHeight = 0
                height = getDp2px(30)
                setPadding(0, 0, 0, 0)
                text = tag.name

                setOnClickListener(VideosTagClickListener(this@VideosManageFragment, tag))
            }.let {
                tagsListView.addView(it)
            }
        }
    }

    private fun getTags() {
        val params = listOf<Pair<String, Any?>>("token" to getTOKEN())
        // Asks for page 1 with up to 100 tags; the reply is parsed by TagsRes.Deserializer and
        // handed to VideosGetTagsHandler.
        val url = Constraint.serverUrl + "/plugins/api/user/front/types/1/100"

        Fuel.get(url, params).responseObject(TagsRes.Deserializer(), VideosGetTagsHandler(this))
    }

    /**
     * Builds a dialog and posts its showing to the UI thread, and returns it at once so the caller
     * can dismiss it later. With showProgressBar a spinner goes in a centred row with 16dp bottom
     * padding; the default keeps the dialog non-cancelable.
     */
    internal fun showAlert(
        title: String = "提示",
        message: String = "",
        showProgressBar: Boolean = true,
        cancelable: Boolean = false
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .create()
        if (showProgressBar) {
            val progressBar = ProgressBar(context)
            val linearLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                addView(progressBar)
                setPadding(0, 0, 0, getDp2px(16))
            }
            dialog.setView(linearLayout)
        }
        activity?.runOnUiThread(ShowAlertRunnable(dialog))
        return dialog
    }

    private fun showDelectAlert(position: Int) {
        // Deletion is confirmed first; the chosen row's id is read from news only when the user
        // taps "删除", and that id is then passed to DelectAlertPositionHandler.
        val dia = AlertDialog.Builder(activity!!)
            .setTitle("删除此项目")
            .setMessage("确定要删除此项目？")
            .setCancelable(false)
            .setPositiveButton("删除") { di, which ->
                DelectAlertPositionHandler(this, position).invoke(news[position].id)
            }
            .setNegativeButton("取消", null)
            .create()
        // The dialog is shown 500 ms later through a Timer task instead of right away.
        Timer("showDelectAlert", false).schedule(ShowAlertTask(this, dia), 500)
    }

    private fun initRecycleView() {
        val layoutManager = LinearLayoutManager(activity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        val adapter = MyAdapter(news)
        // The listener gets an action string and the adapter position; only "open", "edit" and
        // "del" are handled, and any other string does nothing.
        adapter.setMyListener { it, index ->
            if (it == "open" && activity != null) {
                // The adapter position is appended to the URL, not a news id.
                val url = "https://editor.example/webapp/#/news/" + index
                val intent = Intent(activity, NewNewsPreviewActivity::class.java).apply {
                    putExtra("url", url)
                }

                activity?.also { activity -> Tools.startActivityForResult(false, activity, intent) }
            }

            if (it == "edit" && activity != null) {
                val editIntent = Intent(activity, VideoEditActivity::class.java).apply {
                    // The editor gets the news id from the loaded list at this position.
                    putExtra("id", news[index].id)
                }
                activity?.also { activity -> Tools.startActivityForResult(false, activity, editIntent) }
            }

            if (it == "del") {
                showDelectAlert(index)
            }
        }

        recycle_view = _view.findViewById<RecyclerView>(R.id.recyclerview).apply {
            // The item count changes with totalCount, and it is the adapter, not the
            // RecyclerView's own size, that changes with it.
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = adapter
            addItemDecoration(EvenItemDecoration())
            isClickable = true
            isFocusable = true
        }

        recycle_view.addOnScrollListener(scrollListener)
        // The first load uses the defaults: page 1, type_id -1, type 1.
        loadData(callback = InitRecycleViewCallback)
    }

    // 滑过已加载的数据时加载下一页
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The cast holds because initRecycleView installs a LinearLayoutManager.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val lastVisiableItemPosition = layoutManager.findLastVisibleItemPosition()
            val itemCount = layoutManager.itemCount

            // Paging starts once an unloaded row is on screen. With 10 loaded and a total of 25,
            // it starts when position 10 or later becomes visible.
            if (lastVisiableItemPosition >= news.size) {
                // isLoadingMore works as a one-shot gate: it is cleared here and set back to true
                // when the page's reply lands, failed or not.
                if (dy > 0 && isLoadingMore) {
                    isLoadingMore = false
                    loadMore()
                }

            }
        }
    }

    /**
     * Requests one page of 10 items for the given filter, with status fixed at -1. The reply goes
     * through NewsRes.Deserializer into VideosLoadDataHandler, which gets the page number and a
     * wrapped callback.
     */
    internal fun loadData(
        page: Int = 1,
        type_id: Int = -1,
        type: Int = 1,
        callback: () -> Unit
    ) {
        // A new first page (refresh, "全部", a tag) restarts paging from page 1.
        if (page == 1) loadPage = 1
        val params = listOf<Pair<String, Any?>>(
            "status" to -1,
            "type_id" to type_id,
            "type" to type,
            "token" to getTOKEN()
        )
        val url = Constraint.serverUrl + "/plugins/api/user/new/news/$page/10"

        // The wrapped callback opens the paging gate before the caller's callback runs, so another
        // page can be requested after this one returns.
        Fuel.get(url, params).responseObject(NewsRes.Deserializer(), VideosLoadDataHandler(this, page) {
            isLoadingMore = true
            callback()
        })
    }

    private fun refresh() {
        // The refresh work runs on the UI thread through VideosRefreshRunnable.
        activity?.runOnUiThread(VideosRefreshRunnable(this))
    }

    private fun loadMore() {
        // Pre-incrementing stores the new page in loadPage before the request. Example: after page
        // 1, loadPage goes to 2 and page 2 of the current type_id is fetched.
        loadData(++loadPage, type_id, callback = LoadMoreCallback)
    }

    /**
     * Reply envelope for the tag request: a code plus TagsData, whose list fills Tag objects. Each
     * Deserializer here parses the whole body with a new Gson instance.
     */
    internal data class TagsRes(val code: Int, val data: TagsData) {
        class Deserializer : ResponseDeserializable<TagsRes> {
            override fun deserialize(content: String): TagsRes {
                return Gson().fromJson(content, TagsRes::class.java)
            }
        }
    }

    internal data class TagsData(val count: Int, val list: ArrayList<Tag>) {
        class Deserializer : ResponseDeserializable<TagsData> {
            override fun deserialize(content: String): TagsData {
                return Gson().fromJson(content, TagsData::class.java)
            }
        }
    }


    internal data class Tag(val id: Int, val name: String, val sort: Int) {
        class Deserializer : ResponseDeserializable<Tag> {
            override fun deserialize(content: String): Tag {
                return Gson().fromJson(content, Tag::class.java)
            }
        }
    }

    internal data class NewsRes(val code: Int, val data: NewsData) {
        class Deserializer : ResponseDeserializable<NewsRes> {
            override fun deserialize(content: String): NewsRes {
                return Gson().fromJson(content, NewsRes::class.java)
            }
        }
    }

    internal data class NewsData(val count: Int, val list: ArrayList<News>) {
        class Deserializer : ResponseDeserializable<NewsData> {
            override fun deserialize(content: String): NewsData {
                return Gson().fromJson(content, NewsData::class.java)
            }
        }
    }

    /**
     * One row of the video list. The fields are filled by Gson by name from the server's JSON, so
     * the property names must match the JSON keys.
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
            override fun deserialize(content: String): News {
                return Gson().fromJson(content, News::class.java)
            }
        }
    }

    /**
     * Inner class so it can read the fragment's totalCount and use the fragment for Glide
     * requests.
     */
    inner class MyAdapter(val mdatas: ArrayList<News>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        var listener: ((String, Int) -> Unit)? = null
        var datas = ArrayList<News>()

        init {
            // Assigns the same list reference, not a copy, so items added to the fragment's news
            // are visible here.
            datas = mdatas
        }

        fun setMyListener(listener: (String, Int) -> Unit) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.recycle_item_with_button, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Re-set on every bind because holders are recycled and the position changes.
            holder.view.setOnClickListener(OpenClickListener(this, position))
            // Rows past the loaded data show empty here. Their click listener above uses getOrNull,
            // so tapping one does nothing, and their buttons lose a recycled row's listeners.
            if (position > datas.size - 1) {
                holder.mianTitle.text = ""
                holder.sub_title.text = ""
                holder.other_title.text = ""
                Glide.with(this@VideosManageFragment).clear(holder.image_view)
                holder.edit_btn.setOnClickListener(null)
                holder.del_btn.setOnClickListener(null)
                return
            }

            holder.mianTitle.text = datas[position].title
            holder.sub_title.text =
                datas[position].status_text + " " + Tools.getYyyymmdd(datas[position].created)
            holder.other_title.text =
                "阅读${datas[position].seecount} 点赞${datas[position].praisecount} 评论${datas[position].comment_count}"

            Glide.with(this@VideosManageFragment)
                .load(datas[position].full_cover_url)
                .into(holder.image_view)

            // Both buttons are made visible on every bind of a loaded row, so a recycled holder
            // never keeps them hidden.
            holder.edit_btn.visibility = View.VISIBLE
            holder.del_btn.visibility = View.VISIBLE

            holder.edit_btn.setOnClickListener(EditClickListener(this, position))
            holder.del_btn.setOnClickListener(DeleteClickListener(this, position))
        }


        // 未加载的条目显示为空行
        override fun getItemCount(): Int {
            // Example: totalCount 25 with 10 loaded gives 25 rows, positions 10 to 24 blank.
            return totalCount
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var mianTitle: TextView = view.findViewById(R.id.main_title)
            var sub_title: TextView = view.findViewById(R.id.sub_title)
            val other_title: TextView = view.findViewById(R.id.other_title)
            val image_view: ImageView = view.findViewById(R.id.image_view)
            val edit_btn: Button = view.findViewById(R.id.edit_btn)
            val del_btn: Button = view.findViewById(R.id.del_btn)
        }
    }

    /**
     * Gives every row 8dp side margins and 4dp between rows, with extra space at both ends of the
     * list.
     */
    inner class EvenItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            var top = getDp2px(8)
            var bot = getDp2px(4) // 若在底部则把距离修改为 58dp
            val left = getDp2px(8)
            val right = getDp2px(8)
            // Only the first row gets 8dp on top; the others get 4dp, which adds to the previous
            // row's 4dp bottom for 8dp between cards.
            if (position == 0) {
                top = getDp2px(8)
            } else {
                top = getDp2px(4)
            }
            outRect.top = top

            outRect.left = left
            outRect.right = right

            // The last row is found from totalCount, not loaded data. Example: totalCount 25 gives
            // position 24 a 58dp bottom, even while it is still blank.
            if (position == totalCount - 1) {
                bot = getDp2px(58)
                outRect.bottom = bot
            } else {
                bot = getDp2px(4)
                outRect.bottom = bot
            }


        }
    }


}
