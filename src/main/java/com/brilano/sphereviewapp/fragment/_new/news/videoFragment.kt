/*
 * Shows a paged news list in a RecyclerView, with a row of filter buttons above it. onCreateView
 * inflates the layout, adds the all button, requests the tags and loads page 1; the tag buttons
 * are added when the tags arrive. Every load goes through loadData, which fetches ten items per
 * page with Fuel and decodes them with Gson. It appends them to the shared news list that the
 * adapter reads directly and stores the server's total in totalCount. The adapter reports
 * totalCount rows, so rows past the loaded items show blank; when one of them becomes visible
 * while scrolling down, the scroll listener calls loadMore for the next page.
 */
package com.brilano.sphereviewapp.fragment._new.news

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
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
import com.google.gson.Gson
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.brilano.sphereviewapp.Activity._new.NewNewsPreviewActivity
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.Timer
import java.util.TimerTask

class videoFragment : BaseFragmet() {
    private lateinit var _view: View
    lateinit var recycle_view:RecyclerView
    lateinit var swipe_refresh:SwipeRefreshLayout
    /**
     * Server's total from the last successful reply; the adapter's row count and the decoration's
     * last-row check both read it, so zero shows an empty list.
     */
    var totalCount = 0;
    /**
     * Filled by getTags, sorted ascending by sort, one button per entry in initTagsList.
     */
    var tags = ArrayList<Tag>()
    /**
     * The same list instance is handed to MyAdapter, so clearing or appending here changes what
     * the adapter binds.
     */
    var news = ArrayList<News>()
    /**
     * Gate for the scroll listener: true lets it start a load, and loadMore's callback sets it
     * back to true once the reply arrives.
     */
    private var isLoadingMore = true
    /**
     * Page last requested; filters and refresh reset it to 1, and loadMore pre-increments it.
     */
    private var loadPage = 1
    /**
     * Current filter: -1 for the all button, otherwise a tag id; refresh and loadMore pass it on
     * to loadData.
     */
    var type_id = -1
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // initView must run first: it assigns swipe_refresh, which loadData's reply touches, and
        // adds the all button so that tag buttons added later land after it.
        _view = inflater.inflate(R.layout.new_user_news_fragment, container, false)
        initView(_view)
        getTags()
        initRecycleView()
        return _view
    }

    private fun initView(view: View){
        // A transparent 8dp divider spaces the buttons apart, and the 16dp left padding indents
        // the row.
        _view.findViewById<LinearLayout>(R.id.list).apply {
            dividerPadding = 5
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            val drawable = ShapeDrawable()
            drawable.setIntrinsicWidth(getDp2px(8))
            drawable.setAlpha(0) //透明
            setDividerDrawable(drawable)
            setPadding(getDp2px(16),0,0,0)
        }.let { layout->
            val drawable = resources.getDrawable(R.drawable.new_capsule_button_background, null).mutate().apply { setTint(Color.parseColor("#ff0110")) }
            // The all button starts red, marking it as the selected filter.
            val button = Button(context).apply {
                textAlignment= View.TEXT_ALIGNMENT_CENTER
                background = drawable
                setTextColor(Color.parseColor("#ff0110"))
                minimumHeight = 0
                height =getDp2px(24)
                setPadding(0,0,0,0)
                text = " 全部"
                // Clears the list and the counters, shows the spinner, then reloads page 1 with
                // the default type_id -1 after 800 ms on the Timer's background thread.
                setOnClickListener {
                    swipe_refresh.isRefreshing = true
                    news.clear()
                    totalCount = 0
                    loadPage = 1
                    recycle_view.adapter?.notifyDataSetChanged()
                    Timer("init data", false).schedule(object : TimerTask() {
                        override fun run() {
                            loadData {  }
                        }
                    },800L)
                    type_id = -1
                    // Greys every button in the row, then turns the tapped one red, so only the
                    // chosen filter stays highlighted.
                    for (i in 0..layout.childCount) {
                        if (layout.getChildAt(i) is Button){
                            (layout.getChildAt(i) as Button).let{
                                it.background.setTint(Color.parseColor("#909090"))
                                it.setTextColor(Color.parseColor("#909090"))
                            }

                        }
                    }
                    if (it is Button){
                        it.background.setTint(Color.parseColor("#ff0110"))
                        it.setTextColor(Color.parseColor("#ff0110"))
                    }
                }
            }
            layout.addView(button)
        }
        swipe_refresh = view.findViewById(R.id.swipe_refresh)
        // The spinner is shown at once because initRecycleView starts the first load; loadData's
        // reply hides it.
        swipe_refresh.isRefreshing = true
        swipe_refresh.setOnRefreshListener {
            refresh()
        }
    }

    /**
     * Runs on the UI thread after the tags arrive and appends one grey button per tag after the
     * children already in the row, so each call adds a new set.
     */
    fun initTagsList(){
        _view.findViewById<LinearLayout>(R.id.list).apply {
            dividerPadding = 5
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            val drawable = ShapeDrawable()
            drawable.setIntrinsicWidth(getDp2px(8))
            drawable.setAlpha(0) //透明
            setDividerDrawable(drawable)
            setPadding(getDp2px(16),getDp2px(0),getDp2px(16),getDp2px(0))
        }.let { layout->
            for (tag in tags){
                val drawable = resources.getDrawable(R.drawable.new_capsule_button_background, null).mutate().apply { setTint(Color.parseColor("#909090")) }
                val button = Button(context).apply {
                    textAlignment= View.TEXT_ALIGNMENT_CENTER
                    setTextColor(Color.parseColor("#909090"))
                    background = drawable
                    minimumHeight = 0
                    height =getDp2px(24)
                    setPadding(0,0,0,0)
                    text = tag.name
                    // Same reset and reload as the all button, but with tag.id captured from the
                    // loop, and it records that id as the current filter.
                    setOnClickListener {
                        swipe_refresh.isRefreshing = true
                        news.clear()
                        totalCount = 0
                        loadPage = 1
                        recycle_view.adapter?.notifyDataSetChanged()
                        Timer("init data", false).schedule(object : TimerTask() {
                            override fun run() {
                                loadData(type_id = tag.id) {  }
                            }
                        },800L)
                        type_id = tag.id
                        for (i in 0..layout.childCount) {
                            if (layout.getChildAt(i) is Button){
                                (layout.getChildAt(i) as Button).let{
                                    it.background.setTint(Color.parseColor("#909090"))
                                    it.setTextColor(Color.parseColor("#909090"))
                                }

                            }
                        }
                        if (it is Button){
                            it.background.setTint(Color.parseColor("#ff0110"))
                            it.setTextColor(Color.parseColor("#ff0110"))
                        }
                    }
                }
                layout.addView(button)
            }
        }

    }

    private fun getTags(){
        // The token goes as a request parameter; the reply is decoded into TagsRes, and both the
        // request and the response are printed.
        Fuel.get("${Constraint.serverUrl}/plugins/api/user/front/types/1/100",listOf("token" to TOKEN)).responseObject(TagsRes.Deserializer()){ req,res,result ->
            val (tagsRes, error) = result
            System.out.println(req)
            System.out.println(res)
            if (tagsRes != null && error == null){
                // An empty list returns without touching tags, so only the all button remains.
                if (tagsRes.data.list.isEmpty()){
                    return@responseObject
                }
                // View changes must happen on the main thread, so the sort, the copy into tags and
                // the button building all run inside runOnUiThread.
                activity?.runOnUiThread {
                    tags.clear()
                    tagsRes.data.list.sortBy{ item -> item.sort}
                    tags.addAll(tagsRes.data.list)
                    initTagsList()
                }
            }
            else{
                System.out.println(error)
            }
        }
    }

    /**
     * Builds the adapter over the news list, then attaches the scroll listener and starts the
     * first load of page 1 with type_id -1.
     */
    private fun initRecycleView(){
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        val adapter = MyAdapter(news)
        adapter.setMyListener { cmd, id ->
            when(cmd){
                "open" -> {
                    // The fragment may already be detached when a row is tapped, and both the
                    // Intent and requireActivity need the activity.
                    if (activity == null) return@setMyListener
                    // Only the tapped item's id varies; the preview activity receives the URL as
                    // the "url" extra.
                    val url = "https://editor.example/webapp/#/news/${id}"
                    val intent = Intent(activity, NewNewsPreviewActivity::class.java).apply { putExtra("url",url) }
                    Tools.startActivityForResult(false, requireActivity(), intent)//启动 有返回值的Act
                }
            }
        }
        recycle_view = _view.findViewById<RecyclerView>(R.id.recyclerview).apply {
            setHasFixedSize(true)
            // 设置布局管理器
            layoutManager = linearLayoutManager
            // 设置适配器
            this.adapter = adapter
            addItemDecoration(EvenItemDecoration())
            isClickable = true
            isFocusable = true
        }
        recycle_view.addOnScrollListener(scrollListener)
        loadData { }
    }

    /**
     * Defaults are page 1, type_id -1 and type 1. Every reply hides the spinner. On success, page
     * 1 first clears news, so a reload replaces the list instead of appending to it. The callback
     * runs on success and on failure alike. Example: totalCount 25 with page 2 succeeding leaves
     * 20 items, with 5 blank rows still below them.
     */
    private fun loadData(page:Int = 1,type_id:Int = -1,type:Int = 1,callback:()->Unit){
        Fuel.get("${Constraint.serverUrl}/plugins/api/user/new/news/${page}/10", listOf("type_id" to type_id,"type" to type,"token" to TOKEN)).responseObject(NewsRes.Deserializer()){ req,res,result ->
            activity?.runOnUiThread {
                swipe_refresh.isRefreshing = false
            }
            System.out.println(req)
            System.out.println(res)
            val (body, error) = result
            // Success needs both a decoded list and no error; a reply whose data or list decodes
            // to null counts as a failure.
            if (body?.data?.list != null && error == null){
                if (page == 1)
                    news.clear()
                body.data.let {
                    // totalCount is set before notifyDataSetChanged, so the row count the adapter
                    // reports already covers the new total.
                    totalCount = it.count
                    news.addAll(it.list)
                    activity?.runOnUiThread {
                        recycle_view.adapter?.notifyDataSetChanged()
                        // 64 ms after the notify, this nudges the list down by
                        // recycle_view.scrollY+5 pixels. Any movement dispatches onScrolled with
                        // dy above zero, so if blank rows are still visible the listener can ask
                        // for the next page without the user scrolling.
                        Timer("bug fix",false).schedule(object : TimerTask() {
                            override fun run() {
                                activity?.runOnUiThread {
                                    recycle_view.smoothScrollBy(0,recycle_view.scrollY+5)
                                }
                            }
                        },64L)
                    }
                    callback()
                }
            } else {
                // A failed page is asked for again by the next load.
                loadPage = page - 1
                callback()
            }
        }
    }

    /**
     * Loads the next page when scrolling down reaches the blank rows past the loaded items.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()//最后一个可见的ITEM
            val itemCount = layoutManager.itemCount//总数量
            // 如果已经滑动到底部，则自动加载更多
            if (lastVisibleItemPosition >= news.size && dy > 0 && isLoadingMore) {
                // Stays false until loadData's callback sets it back when the reply lands, failed
                // or not.
                isLoadingMore = false // 防止多次触发加载
                loadMore()
            }
        }
    }

    /**
     * Keeps the current type_id, so a pull reloads the same filter from page 1 after 800 ms; datas
     * is the same list as news, so clearing it empties both.
     */
    private fun refresh(){
        activity?.runOnUiThread {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            loadPage = 1
            (recycle_view.adapter as MyAdapter?)?.datas?.clear()
            (recycle_view.adapter as MyAdapter?)?.notifyDataSetChanged()
            Timer("init data",false).schedule(object :TimerTask(){
                override fun run() {
                    loadData(type_id = type_id) {  }
                }
            },800)
        }
    }

    private fun loadMore(){
        // The pre-increment means that after page 1 the first call asks for page 2; on failure
        // loadData sets loadPage back to page - 1, so the next call asks for the same page again.
        loadData(page = ++loadPage, type_id = type_id) { isLoadingMore = true }
    }


    /**
     * Gson fills these classes by matching JSON keys to property names; the nested Deserializer
     * classes plug that decoding into Fuel's responseObject.
     */
    data class TagsData(val count:Int,val list:ArrayList<Tag>){
        class Deserializer : ResponseDeserializable<TagsData> {
            override fun deserialize(content: String) = Gson().fromJson(content, TagsData::class.java)
        }
    }
    data class Tag(val id:Int,val name:String,val sort:Int){
        class Deserializer : ResponseDeserializable<Tag> {
            override fun deserialize(content: String) = Gson().fromJson(content, Tag::class.java)
        }
    }
    /**
     * Shape of the tag reply: a code plus data holding count and list; getTags reads only
     * data.list.
     */
    data class TagsRes(val code:Int,val data:TagsData){
        class Deserializer : ResponseDeserializable<TagsRes> {
            override fun deserialize(content: String) = Gson().fromJson(content, TagsRes::class.java)
        }
    }

    data class NewsData(val count:Int,val list:ArrayList<News>){
        class Deserializer : ResponseDeserializable<NewsData> {
            override fun deserialize(content: String) = Gson().fromJson(content, NewsData::class.java)
        }
    }
    /**
     * Fields bound by MyAdapter: title, status_text with created formatted by Tools.getYyyymmdd,
     * the three counters, and the cover URL loaded by Glide.
     */
    data class News(val id:Int,val full_cover_url:String,val title:String,val status_text:String,val created:String,val comment_count:Int,val praisecount:Int,val seecount:Int){
        class Deserializer : ResponseDeserializable<News> {
            override fun deserialize(content: String) = Gson().fromJson(content, News::class.java)
        }
    }
    /**
     * Shape of the news reply; loadData reads data.count into totalCount and appends data.list.
     */
    data class NewsRes(val code:Int,val data: NewsData){
        class Deserializer : ResponseDeserializable<NewsRes> {
            override fun deserialize(content: String) = Gson().fromJson(content, NewsRes::class.java)
        }
    }

    /**
     * The first row gets 8dp of top space and the others 4dp, with 8dp on each side. The row at
     * totalCount-1 gets 58dp below it; with totalCount 25, that is position 24.
     */
    inner class EvenItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            //设置边框
            if (position == 0){
                outRect.top = getDp2px(8)
            }else{
                outRect.top = getDp2px(4)
            }
            outRect.left = getDp2px(8)
            outRect.right = getDp2px(8)
            if (position == totalCount-1){
                outRect.bottom = getDp2px(58)
            }else{
                outRect.bottom = getDp2px(4)
            }
        }
    }
    /**
     * datas ends up as the very list passed in, the fragment's news, while the row count comes
     * from totalCount and not from datas.
     */
    inner class MyAdapter(val mdatas:ArrayList<News>) : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        var listener:((c:String,i:Int)->Unit)? = null
        var datas:ArrayList<News> = ArrayList()
        init {
            datas = mdatas
        }

        fun setMyListener(listener:(c:String,i: Int)->Unit){
            /**
             *设置监听器，对listener进行赋值
             */
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.recycle_item,parent,false)
            return MyViewHolder(view)
        }

        /**
         * The click listener captures position at bind time; the check inside it runs when the row
         * is tapped, after the list may have been cleared.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.view.setOnClickListener {
                System.out.println("LLL")
                // Rows past the loaded data drop this listener below; this guard keeps a row
                // bound before the list was cleared from indexing beyond datas.
                if (position > datas.size-1){
                    return@setOnClickListener
                }
                listener?.invoke("open",datas[position].id)
            }

            // A position past the loaded items shows blank and does nothing on a tap. For
            // example, with totalCount 25 and 10 items loaded, positions 10 to 24 return here.
            if (position > datas.size-1){
                holder.view.setOnClickListener(null)
                holder.mianTitle.text = ""
                holder.sub_title.text = ""
                holder.other_title.text = ""
                // Clearing the image keeps a recycled holder from still showing the cover of an
                // earlier item.
                Glide.with(this@videoFragment).clear(holder.image_view)
                return
            }
            holder.mianTitle.text = datas[position].title
            holder.sub_title.text = datas[position].status_text +" ${Tools.getYyyymmdd(datas[position].created)}"
            holder.other_title.text = "阅读${datas[position].seecount} 点赞${datas[position].praisecount} 评论${datas[position].comment_count}"
            // Glide is tied to the fragment, so loads started here follow the fragment's
            // lifecycle.
            Glide.with(this@videoFragment).load(datas[position].full_cover_url).into(holder.image_view)
        }

        /**
         * Reports the server's total rather than the loaded count, so the list can show rows
         * beyond the loaded items. Those rows show blank, and the scroll listener uses them to
         * detect the end of the loaded data.
         */
        override fun getItemCount(): Int { return totalCount }
        /**
         * Each holder looks up its four views once, when the row is inflated, and reuses them on
         * every bind.
         */
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var mianTitle = view.findViewById<TextView>(R.id.main_title);
            var sub_title = view.findViewById<TextView>(R.id.sub_title)
            val other_title = view.findViewById<TextView>(R.id.other_title)
            val image_view = view.findViewById<ImageView>(R.id.image_view)
        }

    }

}
