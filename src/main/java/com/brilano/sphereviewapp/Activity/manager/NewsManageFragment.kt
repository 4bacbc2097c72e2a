/*
 * Shows the user's own news items in a paged list with a row of tag filter buttons,
 * pull-to-refresh and per-row open, edit and delete actions. onCreateView builds the filter row
 * and refresh spinner, requests the tag list, then sets up the RecyclerView, whose setup sends the
 * first page request through loadData. Row contents come from the news list, while the adapter's
 * count comes from totalCount, so positions not yet loaded show as blank rows. Scrolling down onto
 * the first unloaded position calls loadMore, and isLoadingMore keeps the scroll listener from
 * starting another request while one is pending.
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
import com.brilano.sphereviewapp.Activity._new.EditWeiboActivity
import com.brilano.sphereviewapp.Activity._new.NewNewsPreviewActivity
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.Timer

class NewsManageFragment: BaseFragmet() {
  private lateinit var _view:View
  lateinit var recycle_view: RecyclerView
  lateinit var  swipe_refresh: SwipeRefreshLayout
  /**
   * Used as the adapter's item count and to find the last row for the extra bottom gap, so it can
   * exceed news.size while pages are still unloaded.
   */
  var totalCount = 0
  var tags = ArrayList<Tag>()
  var news = ArrayList<News>()
  /**
   * True means the scroll listener may start a load-more request; starting true lets the first
   * scroll past the loaded rows fetch page 2.
   */
  private var isLoadingMore = true
  /**
   * Last page number requested: loadMore pre-increments it, and loadData resets it to 1 for any
   * page-1 request.
   */
  internal var loadPage = 1
  /**
   * Passed by loadMore as the filter for later pages; -1 is also loadData's default filter.
   */
  var type_id = -1
  
  /**
   * Mirrors the JSON replies of the tag and news endpoints; each nested Deserializer lets Fuel's
   * responseObject turn the body text into that class with Gson.
   */
  data class TagsRes(val code: Int, val data: TagsData) {
    class Deserializer : ResponseDeserializable<TagsRes> {
      override fun deserialize(content: String) = Gson().fromJson(content,TagsRes::class.java)
    }
  }
  data class TagsData(val count: Int, val list: ArrayList<Tag>) {
    class Deserializer : ResponseDeserializable<TagsData> {
      override fun deserialize(content: String) = Gson().fromJson(content,TagsData::class.java)
    }
  }
  data class Tag(val id: Int, val name: String, val sort: Int) {
    class Deserializer : ResponseDeserializable<Tag> {
      override fun deserialize(content: String) = Gson().fromJson(content,Tag::class.java)
    }
  }
  data class NewsRes(val code: Int, val data: NewsData) {
    class Deserializer : ResponseDeserializable<NewsRes> {
      override fun deserialize(content: String) = Gson().fromJson(content,NewsRes::class.java)
    }
  }
  data class NewsData(val count: Int, val list: ArrayList<News>) {
    class Deserializer : ResponseDeserializable<NewsData> {
      override fun deserialize(content: String) = Gson().fromJson(content,NewsData::class.java)
    }
  }
  /**
   * Rows with app_type 1 show summary as their title and open EditWeiboActivity for editing; all
   * other rows show title and open NewsEditActivity.
   */
  data class News(val id: Int, val full_cover_url: String, val title: String, val status_text: String, val created: String, val comment_count: Int, val praisecount: Int, val seecount: Int,val summary: String="",val app_type:Int) {
    class Deserializer : ResponseDeserializable<News> {
      override fun deserialize(content: String) = Gson().fromJson(content,News::class.java)
    }
  }
  
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    _view = inflater.inflate(R.layout.new_user_news_fragment,container,false)
    
    // tag list
    initView(_view)
    // initView runs first because it assigns swipe_refresh and puts the "全部" button first in the
    // tag row; initRecycleView then starts the first news request.
    getTags()
    initRecycleView()
    return _view
  }
  
  private fun initView(view: View) {
    // The divider is a fully transparent 8dp-wide ShapeDrawable shown only between children, so it
    // only spaces the buttons apart.
    val list = _view.findViewById<LinearLayout>(R.id.list)
    list.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    list.dividerPadding = 5
    val drawable = ShapeDrawable()
    drawable.intrinsicWidth = getDp2px(8)
    drawable.alpha = 0
    list.dividerDrawable = drawable
    list.setPadding(getDp2px(16),0,0,0)
    
    
    val buttonBackground =  resources.getDrawable(R.drawable.new_capsule_button_background, null)
    
    
    // The "全部" button is tinted red, while the tag buttons from initTagsList are grey.
    buttonBackground.setTint(Color.parseColor("#ff0110"))
    val button = Button(context)
    button.textAlignment = View.TEXT_ALIGNMENT_CENTER
    button.background = buttonBackground
    button.setTextColor(Color.parseColor("#ff0110"))
    button.minimumHeight = 0
    button.height = getDp2px(30)
    button.setPadding(0,0,0, 0)
    button.text = " 全部"
    button.setOnClickListener(InitViewClickListener(this))
    list.addView(button)
  
    
    // swipe refresh
    swipe_refresh = view.findViewById(R.id.swipe_refresh)
    // The spinner stays on until the first `loadData` reply lands, failed or not.
    swipe_refresh.isRefreshing = true
    swipe_refresh.setOnRefreshListener {
      this.refresh()
    }
  }
  
  /**
   * Appends one grey capsule button per entry in tags after whatever children the row already has,
   * each wired to a TagClickListener for its own tag. It needs onCreateView to have set _view
   * first. The padding call sets 16dp on both sides, replacing the left-only padding from
   * initView.
   */
  fun initTagsList() {
    val list = _view.findViewById<LinearLayout>(R.id.list)
    list.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    list.dividerPadding = 5
    val drawable = ShapeDrawable()
    drawable.intrinsicWidth = getDp2px(8)
    drawable.alpha = 0
    list.dividerDrawable = drawable
    list.setPadding(getDp2px(16),getDp2px(0),getDp2px(16),getDp2px(0))
    
    for (tag in this.tags) {
      val buttonBackground =  resources.getDrawable(R.drawable.new_capsule_button_background, null)
      
      
      buttonBackground.setTint(Color.parseColor("#909090"))
      val button = Button(context)
      button.textAlignment = View.TEXT_ALIGNMENT_CENTER
      button.setTextColor(Color.parseColor("#909090"))
      button.background = buttonBackground
      button.minimumHeight = 0
      button.height = getDp2px(30)
      button.setPadding(0,0,0, 0)
      button.text = tag.name
      button.setOnClickListener(TagClickListener(this, tag))
      list.addView(button)
    }
  }
  
  
  private fun getTags() {
    // The token is sent as a query parameter, and the parsed TagsRes is handed to GetTagsHandler.
    val getTagsUrl = Constraint.serverUrl+"/plugins/api/user/front/types/1/100"
    Fuel.get(getTagsUrl, listOf("token" to getTOKEN()))
      .responseObject(TagsRes.Deserializer(), GetTagsHandler(this))
  }
  
  
  /**
   * Builds a dialog that is non-cancelable by default, optionally with a centred spinner as its
   * view, and hands it to ShowAlertRunnable on the UI thread. The dialog is returned so the caller
   * can dismiss it later. If activity is null, nothing is posted, but the dialog is still
   * returned.
   */
  internal fun showAlert(title:String="提示",message:String="",showProgressBar:Boolean=true,cancelable:Boolean=false):AlertDialog {
    
    val dialog = AlertDialog.Builder(context)
      .setTitle(title)
      .setMessage(message)
      .setCancelable(cancelable)
      .create()
    if (showProgressBar) {
      val p = ProgressBar(context)
      val l = LinearLayout(context)
      l.orientation = LinearLayout.HORIZONTAL
      l.gravity = Gravity.CENTER
      l.addView(p)
      l.setPadding(0,0,0,getDp2px(16))
      dialog.setView(l)
      
    }
    activity?.runOnUiThread(ShowAlertRunnable(dialog))
    return dialog
  }
  private fun showDelectAlert(position:Int) {
    // news[position] is read when 删除 is pressed, not when the dialog is built, so the deleted id
    // is whatever row sits at that index at that moment.
    val dialog = AlertDialog.Builder(requireContext())
      .setTitle("删除此项目")
      .setMessage("确定要删除此项目？")
      .setCancelable(false)
      
      .setPositiveButton("删除") { _, _ ->
        DeleteAction(this, position).invoke(news[position].id)
      }
      .setNegativeButton("取消", null)
      .create()
    
    // A new non-daemon Timer runs AlertShowTask 500 ms later on the timer's own thread.
    Timer("showDelectAlert", false).schedule(AlertShowTask(this, dialog), 500)
    
  }
  private fun initRecycleView() {
    val manager = LinearLayoutManager(getActivity())
    manager.orientation = RecyclerView.VERTICAL
    val adapter = MyAdapter(news)
    adapter.setMyListener { c, pos ->
      // For "open", `pos` is the article id (see OpenNewsClickListener); "edit" and "del" pass the row.
      if (c=="open") {
        activity?.let {
          // The article id is appended to the URL fragment; for example, id 42 gives a URL ending
          // in #/news/42.
          val url = "https://editor.newsapp.example/webapp/#/news/"+pos
          val intent = Intent(getActivity(), NewNewsPreviewActivity::class.java)
          intent.putExtra("url",url)
          Tools.startActivityForResult(false,it,intent)
          
        }
      }
      if (c=="edit") {
        // Both editors receive the row's article id under the "id" extra.
        if (news[pos].app_type == 1) {
          activity?.let {
            val intent = Intent(getActivity(), EditWeiboActivity::class.java)
            intent.putExtra("id",news[pos].id)
            Tools.startActivityForResult(false,it,intent)
          }
        }else {
          activity?.let {
            val intent = Intent(getActivity(), NewsEditActivity::class.java)
            intent.putExtra("id",news[pos].id)
            Tools.startActivityForResult(false,it,intent)
          }
        }
        
      }
      if (c=="del") {
        showDelectAlert(pos)
      }
      
      
    }
    recycle_view = _view.findViewById(R.id.recyclerview)
    
    // Tells RecyclerView that adapter changes do not change the RecyclerView's own size.
    recycle_view.setHasFixedSize(true)
    recycle_view.layoutManager = manager
    recycle_view.adapter = adapter
    recycle_view.addItemDecoration(EvenItemDecoration())
    recycle_view.isClickable = true
    recycle_view.isFocusable = true
    recycle_view.addOnScrollListener(scrollListener)
    // Uses the defaults: page 1, type_id -1 and type 0.
    loadData(callback = InitRecycleViewCallback)
  }
  // loadData
  internal fun loadData(page:Int=1,type_id:Int=-1,type:Int=0,callback:()->Unit) {
    // A new first page (refresh, "全部", a tag) restarts the load-more page counter.
    if (page==1) loadPage = 1
    // The page size of 10 is fixed in the path; for example, page 2 requests news/2/10.
    val url = Constraint.serverUrl+"/plugins/api/user/new/news/${page}/10"
    // type_id here is the parameter, which shadows the fragment's type_id field, so a caller must
    // pass the field explicitly, as loadMore does; app_type is sent as -1 on every request.
    Fuel.get(url, listOf("type_id" to type_id,"type" to type,"app_type" to -1,"token" to getTOKEN()))
      .responseObject(NewsRes.Deserializer(), LoadDataHandler(this, page) {
        isLoadingMore = true
        callback()
      })
  }
  private fun refresh() {
    
    // The refresh work is posted to the UI thread through RefreshRunnable; nothing is posted if
    // the fragment has no activity.
    activity?.runOnUiThread(RefreshRunnable(this))
    
    
    
  }
  // loadMore
  private fun loadMore() {
    // Pre-increment: with loadPage at 1, this requests page 2, leaves loadPage at 2 and keeps the
    // current tag filter.
    loadData(page=++loadPage,type_id=type_id,callback=LoadMoreCallback)
  }
  
  
  /**
   * Holds the list it is given, which in initRecycleView is the fragment's own news list object,
   * so rows added to that list are seen by the adapter without being copied.
   */
  inner class MyAdapter(val mdatas: ArrayList<News>): RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
    
    var datas = mdatas
    
    
    
    /**
     * Receives (command, Int) pairs; the handler set in initRecycleView reacts to "open", "edit"
     * and "del".
     */
    var listener:((String,Int)->Unit)? = null
    
    inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {
      
      var mianTitle = view.findViewById<TextView>(R.id.main_title)
      var sub_title = view.findViewById<TextView>(R.id.sub_title)
      val other_title = view.findViewById<TextView>(R.id.other_title)
      val image_view = view.findViewById<ImageView>(R.id.image_view)
      val edit_btn = view.findViewById<Button>(R.id.edit_btn)
      val del_btn = view.findViewById<Button>(R.id.del_btn)
    }
    
    // set listener
    fun setMyListener(listener: (String,Int)->Unit) {
      this.listener = listener
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAdapter.MyViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.recycle_item_with_button,parent,false)
      return MyViewHolder(view)
    }
    
    /**
     * Counts totalCount rather than datas.size, so rows not yet loaded still take up positions.
     */
    override fun getItemCount(): Int {
      return totalCount
    }
    
    override fun onBindViewHolder(holder: MyAdapter.MyViewHolder, position: Int) {
      // Set for every position, including the blank ones past the loaded rows.
      holder.view.setOnClickListener(OpenNewsClickListener(this, position))
      // Positions past the loaded rows show empty, so a recycled holder drops the text, image
      // and button listeners of its previous binding.
      if (position>datas.size-1) {
        holder.mianTitle.text = ""
        holder.sub_title.text = ""
        holder.other_title.text = ""
        Glide.with(this@NewsManageFragment).clear(holder.image_view)
        holder.edit_btn.setOnClickListener(null)
        holder.del_btn.setOnClickListener(null)
        return
      }
      if (datas[position].app_type == 1) {
        holder.mianTitle.text = datas[position].summary
      }else {
        holder.mianTitle.text = datas[position].title
      }
      
      // Joins the status text and the date reformatted by Tools.getYyyymmdd, with a space between
      // them.
      holder.sub_title.text = datas[position].status_text+" "+Tools.getYyyymmdd(datas[position].created)
      holder.other_title.text = "阅读"+datas[position].seecount+" 点赞"+datas[position].praisecount+" 评论"+datas[position].comment_count
      Glide.with(this@NewsManageFragment)
        .load(datas[position].full_cover_url)
        .into(holder.image_view)
  
      holder.edit_btn.setOnClickListener(EditNewsClickListener(this, position))
      holder.del_btn.visibility = View.VISIBLE
      holder.del_btn.setOnClickListener(DeleteNewsClickListener(this, position))
    }
  }
  
  inner class EvenItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
      outRect: Rect,
      view: View,
      parent: RecyclerView,
      state: RecyclerView.State
    ) {
      // getChildAdapterPosition returns -1 for a view no longer in the adapter; such a view gets
      // the middle-row gaps unless totalCount is 0.
      val position: Int = parent.getChildAdapterPosition(view)
      if (position == 0) {
        outRect.top = getDp2px(8)
      }else {
        outRect.top = getDp2px(4)
      }
      outRect.left = getDp2px(8)
      outRect.right = getDp2px(8)
      // Only position totalCount-1 gets 58dp below it; for example, with totalCount 25, row 24
      // gets the extra space. Other rows get 4dp below and 4dp above, so neighbouring rows sit 8dp
      // apart.
      if (position == totalCount -1) {
        outRect.bottom = getDp2px(64-6)
      }else {
        outRect.bottom = getDp2px(4)
      }
    }
  }
  
  private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)
      
      val layoutManager = recyclerView.layoutManager as LinearLayoutManager
      
      val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
      val totalItemCount: Int = layoutManager.getItemCount()
      
      // load the next page once scrolling down past the loaded items
      if (lastVisibleItem >= (news.size)) {
        if (dy > 0) {
          if (isLoadingMore) {
            // The flag is cleared before the request and set back by `loadData` when the reply
            // lands, failed or not.
            isLoadingMore = false
            loadMore()
          }
        }
      }
    }
  }
  
}
