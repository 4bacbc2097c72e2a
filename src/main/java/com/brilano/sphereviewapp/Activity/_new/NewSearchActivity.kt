/*
 * Runs a search screen that loads a horizontal row of picked panoramas and a three-column author
 * grid on open, and offers a two-column grid of keyword search results. Pressing Enter with text
 * starts a page-1 search. Scrolling near the end of the results grid requests the next page.
 * Clearing the text hides the results grid. Each adapter holds the same list object as the
 * matching activity field, so network callbacks only append to that list and notify the adapter.
 * The search adapter's row count comes from the total the server reports, not from how many items
 * have loaded. The isLoadingMore flag lets only one page request start before a response comes
 * back.
 */
package com.brilano.sphereviewapp.Activity._new

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Author
import com.brilano.sphereviewapp.AuthorItem
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment

import java.io.Serializable

class NewSearchActivity : NavigationActivity() {
    private lateinit var recycle_view_1 : RecyclerView
    private lateinit var recycle_view_2 : RecyclerView
    private lateinit var search_edit_text : EditText
    private lateinit var cancel_btn : Button


    /**
     * The same list object is handed to AuthorAdapter in initRecycleView, so it is only mutated
     * (appended), never reassigned.
     */
    private var authorDatas = arrayListOf<AuthorItem>()
    /**
     * Shared with PickAdapter the same way; loadPickDatas clears it before refilling.
     */
    private var pickDatas = arrayListOf<SimplePannoDataDataItem>()
    private var recommendDatas = arrayListOf<SimplePannoDataDataItem>()

    internal lateinit var search_recycle_view : RecyclerView
    /**
     * Shared with SearchAdapter; it is cleared for a new query and appended to for each later
     * page.
     */
    internal var searchDatas = arrayListOf<SearchPannoDataItem>()
    /**
     * Total matches the server reported for the current query; it becomes SearchAdapter's item
     * count, so the grid can show more cells than have loaded.
     */
    internal var searchItemsCounts = 0


    /**
     * initUI must run first because initRecycleView uses the lateinit views it binds; adapters are
     * attached before the loads so the callbacks' notifyDataSetChanged reach them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_search_activity)
        initUI()
        initRecycleView()
        loadPickDatas()
        loadAuthorDatas()
        cancel_btn.setOnClickListener {
            this.finish()
        }
    }

    /**
     * Only the default page 1 is requested in this file; an empty page or a failed request leaves
     * the grid unchanged. The callback also resets isLoadingMore, the same flag the search scroll
     * listener checks.
     */
    private fun loadAuthorDatas(page : Int = 1){
        val parmeters = listOf(
            "pageIndex" to page,
            "pageSize" to 20
        )
        Fuel.get(Constraint.serverUrl + "/api/front/getauthorlist",parmeters).responseObject(Author.Deserializer()) { request, response, result ->
            isLoadingMore = true
            val (author, error) = result
            if (error == null && author != null) {
                if(author.data.isEmpty()){
                    return@responseObject
                }
                authorDatas.addAll(author.data)
                recycle_view_2.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Opens the web viewer with the panorama URL under the "url" extra; both the picks row and the
     * search grid use it.
     */
    fun jump(url : String){
        val intent = Intent(this@NewSearchActivity,SphereWebViewActivity::class.java)
        intent.putExtra("url",url)
        Tools.jumpToOtherAcitvity(false,this,intent)
    }

    private fun initRecycleView() {

        val adapter = PickAdapter(pickDatas)
        val manger = ScrollSpeedLinearLayoutManger(this@NewSearchActivity)
        manger.orientation = LinearLayoutManager.HORIZONTAL
        recycle_view_1.setHasFixedSize(true)
        recycle_view_1.layoutManager = manger
        recycle_view_1.adapter = adapter
        recycle_view_1.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f),2))
        // The adapter passes its bind position, which indexes pickDatas directly because the
        // adapter shows that same list.
        adapter.setMyListener {
            val url = pickDatas[it].panoview_url
            jump(url)
        }

        val authorAdapter = AuthorAdapter(authorDatas)
        val authorLayoutManager = GridLayoutManager(this@NewSearchActivity,3)
        recycle_view_2.setHasFixedSize(true)
        recycle_view_2.layoutManager = authorLayoutManager
        recycle_view_2.adapter = authorAdapter
        recycle_view_2.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(5f),2))
        authorAdapter.setMyListener {
            val intent = Intent(this@NewSearchActivity,NewAuthorDetailActivity::class.java)
            // The cast makes the call resolve to the Serializable overload of putExtra.
            intent.putExtra("userID",authorDatas[it].user_id as Serializable)
            Tools.jumpToOtherAcitvity(false,this,intent)
        }

        // Two columns, matching the column argument given to EvenGridItemDecoration below.
        val searchLayoutManager = GridLayoutManager(this@NewSearchActivity,2)
        val searchAdapter = SearchAdapter(searchDatas)
        search_recycle_view.setHasFixedSize(true)
        search_recycle_view.layoutManager = searchLayoutManager
        search_recycle_view.adapter = searchAdapter
        search_recycle_view.addItemDecoration(EvenGridItemDecoration(HomeFragment.dp2px(5f),2))
        searchAdapter.setMyListener {
            jump(searchDatas[it].panoview_url)
        }
        search_recycle_view.addOnScrollListener(scrollListener)


        // Only an Enter key-down with non-empty text starts a new search and is consumed with
        // true; key-ups, other keys and Enter on empty text return false so the EditText handles
        // them normally.
        search_edit_text.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
                if (event.action == KeyEvent.ACTION_DOWN)
                {
                    if(search_edit_text.text.length > 0){
                        // The list is emptied and the grid scrolled to the top before the request,
                        // so old results are not left showing while the new first page loads.
                        searchDatas.clear()
                        search_recycle_view.adapter?.notifyDataSetChanged()
                        search_recycle_view.scrollToPosition(0)
                        loadSearchDatas(1,search_edit_text.text.toString())
                        // The keyboard is hidden after the request starts so the results grid is
                        // not covered.
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(search_edit_text.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        return@setOnKeyListener true
                    }
                }
            }

            false
        }

        search_edit_text.addTextChangedListener(object : TextWatcher{
            // Only an emptied box reacts here: results are cleared and the grid hidden. Non-empty
            // edits wait for Enter. INVISIBLE keeps the grid's layout space.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    searchDatas.clear()
                    search_recycle_view.adapter?.notifyDataSetChanged()
                    search_recycle_view.visibility = View.INVISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

    }

    /**
     * Gate for paging. The scroll listener sets it false before loadMore, and every search
     * response, successful or not, sets it true again, so at most one page request starts before a
     * response arrives.
     */
    var isLoadingMore = true
    /**
     * Last search page requested; loadMore increments it and a page-1 search resets it to 1.
     */
    private var loadPage = 1
    var scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(
            recyclerView: RecyclerView, dx: Int, dy: Int
        ) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            // The adapter's itemCount is the server total. For example, with a total of 60,
            // reaching visible position 55 while scrolling down (dy > 0) triggers a fetch. Upward
            // scrolls never do.
            if (layoutManager.findLastVisibleItemPosition() >=
                layoutManager.itemCount - 5 && dy > 0) { // near the end of the list, start fetching the next page
                if (isLoadingMore) {
                    isLoadingMore = !isLoadingMore
                    loadMore()
                }
            }
        }
    }

    /**
     * The keyword is read from the edit box when this is called.
     */
    private fun loadMore() {
        loadPage++
        loadSearchDatas(loadPage,search_edit_text.text.toString())
    }

    /**
     * POSTs page, size 20 and keyword. Page 1 clears the list and resets loadPage. On success the
     * reported total is stored, a first page with zero matches hides the grid and shows a toast,
     * and otherwise the items are appended and the grid refreshed.
     */
    private fun loadSearchDatas(page : Int = 1,keyword : String = ""){
        if(page == 1){
            searchDatas.clear()
            loadPage = 1
        }
        val parmeters = listOf(
            "pageIndex" to page,
            "pageSize" to 20,
            "keyword" to keyword
        )
        Fuel.post(Constraint.serverUrl + "/api/frontpano/searchpano", parmeters).responseObject(SearchPanno.Deserializer()) { request, response, result ->
            isLoadingMore = true
            val (panno, error) = result
            // data is declared non-null, but Gson can still leave it null when the field is
            // missing from the JSON, so it is checked here. On error the grid is left as it was.
            if (error == null && panno?.data != null) {
                searchItemsCounts = panno.data.count
                // Example: a first page with count 0 hides the grid and returns before anything is
                // appended.
                if(page == 1 && searchItemsCounts == 0){
                    search_recycle_view.visibility = View.INVISIBLE
                    Tools.NewToast(this@NewSearchActivity,"无匹配结果")
                    return@responseObject
                }
                val datas = panno.data.list
                if(datas != null){
                    searchDatas.addAll(datas)
                }
                // This is reached when the total is above zero but no items have been collected,
                // for example when list is null on the first page.
                if(searchDatas.isEmpty()){
                    Tools.NewToast(this@NewSearchActivity,"无匹配结果")
                }
                // runOnUiThread posts the view updates to the main thread, or runs them at once if
                // the callback is already on it.
                runOnUiThread {
                    (search_recycle_view.adapter as SearchAdapter).itemCountsofSetion(searchItemsCounts)
                    search_recycle_view.adapter?.notifyDataSetChanged()
                    search_recycle_view.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * A keyword passed in the launching intent under "text" is searched on resume.
     */
    override fun onResume() {
        super.onResume()
        //先校验关键字
        val keyword = this.intent.getStringExtra("text")?:""
        val editText : EditText = this.findViewById(R.id.search_edit_text)
        if(keyword.isNotEmpty()){
            // Setting non-empty text fires afterTextChanged, which ignores non-empty text, so only
            // the explicit search below runs.
            editText.setText(keyword,TextView.BufferType.EDITABLE)
            loadSearchDatas(1,editText.text.toString())
            // The launch keyword is searched once, so a later resume keeps the user's own search.
            this.intent.removeExtra("text")
        }
    }

    /**
     * Sets the window to draw under a transparent status bar, binds the views, and moves the
     * search box below the status bar.
     */
    private fun initUI(){

        // The first branch makes the status bar translucent; the second clears translucency and
        // draws a transparent status bar with a fullscreen, stable layout.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility =View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            setImmersive(true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This assignment replaces the flags set above, leaving a light status bar (dark
            // icons) and a fullscreen layout.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // All views are bound here, and initRecycleView depends on them.
        search_edit_text = this.findViewById(R.id.search_edit_text)
        cancel_btn = this.findViewById(R.id.cancel_btn)
        recycle_view_1 = this.findViewById(R.id.recycle_view_1)
        recycle_view_2 = this.findViewById(R.id.recycle_view_2)
        search_recycle_view = this.findViewById(R.id.search_recycle_view)

        //设置约束

        val constraintLayout = findViewById(R.id.content_view) as ConstraintLayout
        val mconstraintSet = androidx.constraintlayout.widget.ConstraintSet()
        val children = getChildren(constraintLayout)

        for (itemView in children) {
            // ConstraintSet addresses views by id, so any child without one gets a generated id
            // before the layout is cloned.
            if (itemView.id == View.NO_ID) itemView.id = View.generateViewId()
        }
        mconstraintSet.clone(constraintLayout) // 赋值过程
        // Pins the search box to the parent top with a margin of getNativeBarHeight() plus 16dp.
        // The fullscreen layout flags above let content draw under the status bar.
        mconstraintSet.connect(search_edit_text.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight() + getDp2px(16))
        mconstraintSet.applyTo(constraintLayout) // 赋值过程

    }

    /**
     * Fetches the picked panoramas once, with no paging; a failed request leaves the row empty.
     */
    private fun loadPickDatas(){
        pickDatas.clear()
        Fuel.get(Constraint.serverUrl + "/api/frontsite/indexpanos").responseObject(SimplePannoData.Deserializer()) { request, response, result ->
            val (data, error) = result
            // Checked for null for the same reason as the search response: data is declared
            // non-null, but Gson can leave it null.
            if (error == null && data?.data != null) {
                pickDatas.addAll(data.data)
                recycle_view_1.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * smoothScrollToPosition first lets the superclass start its scroll, then starts a
     * CenterSmoothScroller for the same position. startSmoothScroll stops a running scroller that
     * differs from the new one, so the centring scroll is what takes effect. A null recyclerView
     * throws at the !!.
     */
    inner class  ScrollSpeedLinearLayoutManger(context: Context) :
        LinearLayoutManager(context) {
        override fun smoothScrollToPosition(
            recyclerView: RecyclerView?,
            state: RecyclerView.State?,
            position: Int
        ) {
            super.smoothScrollToPosition(recyclerView, state, position)
            val linearSmoothScroller = CenterSmoothScroller(recyclerView!!.context)
            linearSmoothScroller.targetPosition = position
            startSmoothScroll(linearSmoothScroller)
        }

        private var context: Context? = null
        private var _contxt: Context? = null


        inner class CenterSmoothScroller(context: Context) :
            LinearSmoothScroller(context) {
            /**
             * Returns the shift that puts the view's centre on the box's centre, whatever
             * snapPreference is. Example: box 0..1000 and view 100..300 give 500 - 200 = 300,
             * moving the view's centre from 200 to 500.
             */
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }

        init {
            this.context = context
            _contxt = context
        }
    }

    inner class EvenItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Each item gets 10px on both sides, so neighbours are 20px apart and the ends sit
            // 10px from the edges.
            outRect.left = 10
            outRect.right = 10
        }
    }

    /**
     * Splits the horizontal spacing so every column gets the same total inset. Example with space
     * 10 and 2 columns: nWidth = 15. Column 0 gets left 10 and right 5. Column 1 gets left 5 and
     * right 10. The outer edges are 10 and the middle gap is 5 + 5 = 10. Rows after the first get
     * space on top.
     */
    inner class EvenGridItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)//每一个ItemView的索引

            val nWidth = (column + 1) * space / column
            val index = position % column
            val next = index + 1

            outRect.left = space * next - index * nWidth
            outRect.right = nWidth * next - space * next

            if (position >= column) {
                outRect.top = space
            }
        }
    }

    /**
     * Gson fills these classes by reflection. A class with a parameter lacking a default has no
     * no-arg constructor, so Gson skips the Kotlin defaults and can leave missing fields null.
     */
    data class SimplePannoData(val code: String = "", val msg: String = "", var data: ArrayList<SimplePannoDataDataItem>) {
        class Deserializer : ResponseDeserializable<SimplePannoData> {
            override fun deserialize(content: String): SimplePannoData = Gson().fromJson(content, SimplePannoData::class.java)
        }
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor and Gson keeps these
     * defaults for fields missing from the JSON.
     */
    data class SimplePannoDataDataItem(var pano_name: String = "", var tag_id: String = "", var icon_src: String = "", var panoview_url: String = "") {
        class Deserializer : ResponseDeserializable<SimplePannoDataDataItem> {
            override fun deserialize(content: String): SimplePannoDataDataItem = Gson().fromJson(content, SimplePannoDataDataItem::class.java)
        }
    }

    /**
     * datas starts as the same list as pickDatas, which is why the activity's click handler can
     * index pickDatas with the bound position.
     */
    inner class PickAdapter(private val myDataset: ArrayList<SimplePannoDataDataItem>) : RecyclerView.Adapter<PickAdapter.MyViewHolder>() {
        var listener : ((Int) -> Unit)? = null
        var datas : ArrayList<SimplePannoDataDataItem> = myDataset
        private var itemCount = 0
        fun setMyListener(listener : (Int) -> Unit){
            this.listener = listener
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView =view.findViewById(R.id.title)
            var tag_1: TextView =view.findViewById(R.id.tag_1)
            var tag_2: TextView =view.findViewById(R.id.tag_2)
            var imageview: ImageView = view.findViewById(R.id.imageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.search_view_recycle_view_cell, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            if(position > datas.size - 1) return
            holder.textview.text = datas[position].pano_name
            System.out.print(datas[position].pano_name)
            // Backslashes in the icon path become forward slashes before Glide loads it.
            val url = datas[position].icon_src?.replace("\\","/")
            System.out.println(datas[position].icon_src)
            Glide.with(this@NewSearchActivity).load(url).into(holder.imageview)
            holder.imageview.setBackgroundColor(Color.DKGRAY)
            //右下角标签
            holder.tag_1.visibility = View.VISIBLE
            // Example: tag_id "a,b" splits into two parts and tag_1 shows "a". Only the first tag
            // is ever displayed.
            val tags = datas[position].tag_id.split(",")
            if(tags.size >= 2){
                holder.tag_1.text = tags[0]
            }
            if(tags.size == 1){
                holder.tag_1.text = tags[0]
            }
            if(tags.isEmpty()){
                holder.tag_1.visibility = View.INVISIBLE
            }
            //跳转
            holder.imageview.setOnClickListener {
                // The position captured at bind time is passed to the listener.
                listener?.invoke(position)
            }
        }

        override fun getItemCount() = datas.size

        fun setData(datas : ArrayList<SimplePannoDataDataItem>){
            this.datas = datas
        }
    }

    /**
     * Shows each author's nickname and avatar and hides both tag labels, since the cell layout is
     * shared with PickAdapter.
     */
    inner class AuthorAdapter(private val datas: ArrayList<AuthorItem>) : RecyclerView.Adapter<AuthorAdapter.MyViewHolder>() {
        var listener : ((Int) -> Unit)? = null
        fun setMyListener(listener: (Int) -> Unit){
            this.listener = listener
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView =view.findViewById(R.id.title)
            var tag_1: TextView =view.findViewById(R.id.tag_1)
            var tag_2: TextView =view.findViewById(R.id.tag_2)
            var imageview: ImageView = view.findViewById(R.id.imageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.search_view_recycle_view_cell, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            if(position > datas.size - 1) return
            holder.tag_1.visibility = View.INVISIBLE
            holder.tag_2.visibility = View.INVISIBLE
            holder.textview.text = datas[position].nickname
            // The avatar path gets the same backslash-to-slash change as the pick icons.
            Glide.with(this@NewSearchActivity).load(datas[position].avatar?.replace("\\","/")).into(holder.imageview)
            holder.imageview.setBackgroundColor(Color.DKGRAY)
            //跳转
            holder.imageview.setOnClickListener {
                listener?.invoke(position)//数据角标的传递
            }
        }

        override fun getItemCount() = datas.size
    }

    /**
     * Response envelope; data holds the total count and the page's items.
     */
    data class SearchPanno(val code: String = "", val msg: String = "", var data: SearchPannoData) {
        class Deserializer : ResponseDeserializable<SearchPanno> {
            override fun deserialize(content: String): SearchPanno = Gson().fromJson(content, SearchPanno::class.java)
        }
    }

    /**
     * count is the total number of matches for the query, not the size of list. list may be
     * absent.
     */
    data class SearchPannoData(val count: Int = 0, val list: ArrayList<SearchPannoDataItem>? = null) {
        class Deserializer : ResponseDeserializable<SearchPannoData> {
            override fun deserialize(content: String): SearchPannoData = Gson().fromJson(content, SearchPannoData::class.java)
        }
    }
    data class SearchPannoDataItem(var pano_name: String = "", var seecount: Int = 0, var icon_src: String = "", var praisecount: Int = 0, var panoview_url: String = "") {
        class Deserializer : ResponseDeserializable<SearchPannoDataItem> {
            override fun deserialize(content: String): SearchPannoDataItem = Gson().fromJson(content, SearchPannoDataItem::class.java)
        }
    }

    /**
     * The row count comes from itemCounts, which loadSearchDatas sets to the server total, rather
     * than from the list size. Positions without loaded data are bound blank.
     */
    inner class SearchAdapter(private val myDataset: ArrayList<SearchPannoDataItem>) : RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {
        var listener : ((Int) -> Unit)? = null
        var datas : ArrayList<SearchPannoDataItem> = myDataset
        var itemCounts = 0
        fun setMyListener(listener : (Int) -> Unit){
            this.listener = listener
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView =view.findViewById(R.id.title)
            var textViewleft: TextView =view.findViewById(R.id.read)
            var textViewRight: TextView =view.findViewById(R.id.praise)
            var imageview: ImageView = view.findViewById(R.id.imageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.user_fragment_recycleview_cell, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Positions past the loaded items show a blank cell with no click until their page arrives.
            if(position > datas.size - 1){
                holder.textview.text = ""
                holder.textViewleft.text = ""
                holder.textViewRight.text = ""
                Glide.with(this@NewSearchActivity).clear(holder.imageview)
                holder.imageview.setOnClickListener(null)
                return
            }
            holder.textview.text = datas[position].pano_name
            // Each cell shows the view count and praise count with their labels.
            val read = "阅读：" + datas[position].seecount
            val praise = "赞：" + datas[position].praisecount
            holder.textViewleft.text = read
            holder.textViewRight.text = praise
            Glide.with(this@NewSearchActivity).load(myDataset[position].icon_src).into(holder.imageview)
            //跳转
            holder.imageview.setOnClickListener {
                listener?.invoke(position)
            }
        }

        /**
         * Stays at the previous query's total until the next successful response sets a new one.
         */
        override fun getItemCount() = itemCounts

        fun setData(datas : ArrayList<SearchPannoDataItem>){
            this.datas = datas
        }

        /**
         * Must be followed by notifyDataSetChanged for the new count to take effect, as
         * loadSearchDatas does.
         */
        fun itemCountsofSetion(count : Int){
            itemCounts = count
        }
    }

}
