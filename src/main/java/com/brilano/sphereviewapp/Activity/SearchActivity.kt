/*
 * Shows a search screen with two horizontal rows of panoramas, loaded once from two fixed
 * endpoints, and a two-column grid of keyword results loaded 20 at a time. Each adapter wraps the
 * same ArrayList that its loader fills, so a loader only needs addAll and then
 * notifyDataSetChanged on the adapter it finds through the view. The search grid's item count is
 * the server total rather than the loaded size, and a scroll listener requests the next page near
 * the end of that total. isLoadingMore lets only one page request run at a time. Tapping any image
 * opens SphereWebViewActivity with that item's panoview_url, and onCreate builds the views before
 * it starts any request.
 */
package com.brilano.sphereviewapp.Activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity._new.dp2px
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment

class SearchActivity : NavigationActivity() {
    /**
     * Same list instance that PickAdapter binds; the pick row's click handler also reads from it
     * by position.
     */
    private  var pickDatas:ArrayList<SimplePannoDataDataItem> = ArrayList()
    /**
     * Same list instance that RecommendAdapter binds and that the recommend row's click handler
     * reads by position.
     */
    private  var recommendDatas:ArrayList<SimplePannoDataDataItem> = ArrayList()
    /**
     * Empties the grid before the request. The adapter still reports the previous total until the
     * reply arrives, so the bind guard shows blank cells until then. loadSearchDatas with page 1
     * also resets the page counter.
     */
    private val searchHandle = object: View.OnClickListener{
        override fun onClick(v: View?) {
            var searchRecycleView = findViewById<RecyclerView>(R.id.search_recycle_view)
            searchDatas.clear()
            searchRecycleView.adapter?.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.search_recycle_view).scrollToPosition(0)
            var searchEditText = findViewById<EditText>(R.id.search_edit_text)
            loadSearchDatas(1,searchEditText.text.toString())
        }

    }
    /**
     * One entry of the pick or recommend row. Every parameter has a default, so Kotlin generates a
     * no-argument constructor, which Gson uses; fields missing from the JSON keep their
     * empty-string defaults. tag_id holds comma-separated tags.
     */
    data class SimplePannoDataDataItem(
        var pano_name: String = "",
        var tag_id: String = "",
        var icon_src: String = "",
        var panoview_url: String = ""
    ){
            /**
             * Parses one JSON object straight into a single item with Gson.
             */
            class Deserializer : ResponseDeserializable<SimplePannoDataDataItem> {
                override fun deserialize(content: String) = Gson().fromJson(content, SimplePannoDataDataItem::class.java)
            }
    }
    /**
     * Reply wrapper for both rows. data has no default, so there is no no-argument constructor,
     * and Gson can leave data null when the JSON lacks it, despite the non-null type. The loaders
     * check res?.data for that reason.
     */
    data class SimplePannoData(
        val code: String = "",
        val msg: String = "",
        var data: ArrayList<SimplePannoDataDataItem>
    ){
        /**
         * Used by loadPickDatas and loadRecommendDatas to turn the reply body into a
         * SimplePannoData.
         */
        class Deserializer : ResponseDeserializable<SimplePannoData> {
            override fun deserialize(content: String) = Gson().fromJson(content, SimplePannoData::class.java)

        }
    }

    /**
     * Binds the pick row. The count and the bound rows both come from datas, and a tap on the
     * image reports the bound position to listener.
     */
    inner class PickAdapter(myDataset: ArrayList<SimplePannoDataDataItem>) :
        RecyclerView.Adapter<PickAdapter.MyViewHolder>() {
        /**
         * Starts as the list passed in, which is pickDatas, so rows added to pickDatas appear
         * after a notify.
         */
        var datas = myDataset
        private val myDataset = myDataset
        private var itemCount = 0
        /**
         * Stays null until setMyListener is called, and a tap does nothing while it is null.
         */
        var listener:((Int)->Unit)? = null



        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView = view.findViewById(R.id.title)
            var tag_1: TextView = view.findViewById(R.id.tag_1)
            var tag_2: TextView = view.findViewById(R.id.tag_2)
            var imageview: ImageView = view.findViewById(R.id.imageView)

        }

        fun setMyListener(listener:(Int)->Unit){
            this.listener = listener
        }


        /**
         * attachToRoot is false because RecyclerView attaches the inflated view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):MyViewHolder {

            val view =

                LayoutInflater.from(parent.context).inflate(R.layout.search_view_recycle_view_cell, parent, false)

            return MyViewHolder(view)

        }


        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // Leaves the holder unchanged for a position beyond the list. getItemCount equals
            // datas.size, so this happens only when the list changed without a notify.
            if (position > datas.size - 1){
                return ;
            }
            holder.textview.text = datas[position].pano_name
            print(datas[position].pano_name)

            // A single backslash in the path becomes a slash, for example img\a.jpg becomes
            // img/a.jpg.
            val iconsrc = datas[position].icon_src?.replace("\\","/")
            println(datas[position].icon_src)

            // Glide is tied to the activity's lifecycle, so the load stops with the activity. The
            // dark grey background shows wherever the image does not cover the view.
            Glide.with(this@SearchActivity).load(iconsrc).into(holder.imageview)
            holder.imageview.setBackgroundColor(Color.DKGRAY)
            // Holders are recycled, so visibility is reset before the tag checks decide it again.
            holder.tag_1.visibility = View.VISIBLE
            // For example, "city,night" splits into two tags and tag_1 shows "city". A single tag
            // is shown as is.
            val tags = datas[position].tag_id.split(",")
            if(tags.size >= 2){
                holder.tag_1.text = tags[0]
            }
            if (tags.size == 1){
                holder.tag_1.text = tags[0]
            }
            if(tags.isEmpty()){
                holder.tag_1.visibility = View.INVISIBLE
            }

            // The position is captured at bind time. The listener set in initRecycleView uses it
            // to index pickDatas.
            holder.imageview.setOnClickListener {

                listener?.let { onItemClick -> onItemClick(position) }

            }

        }

        /**
         * Follows the list size, so a notify after addAll is enough to show the new rows.
         */
        override fun getItemCount() = datas.size
        /**
         * Swaps the list without notifying, so the caller must call notifyDataSetChanged.
         */
        fun setData(datas:ArrayList<SimplePannoDataDataItem>){
            this.datas = datas
        }
    }

    /**
     * This binds the same way as PickAdapter and serves the recommended row.
     */
    inner class RecommendAdapter(myDataset: ArrayList<SimplePannoDataDataItem>) :
        RecyclerView.Adapter<RecommendAdapter.MyViewHolder>() {
        var datas = myDataset
        private val myDataset = myDataset
        private var itemCount = 0
        var listener:((Int)->Unit)? = null

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView = view.findViewById(R.id.title)
            var tag_1: TextView = view.findViewById(R.id.tag_1)
            var tag_2: TextView = view.findViewById(R.id.tag_2)
            var imageview: ImageView = view.findViewById(R.id.imageView)
        }

        fun setMyListener(listener:(Int)->Unit){
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):MyViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.search_view_recycle_view_cell, parent, false)
            return MyViewHolder(view)
        }

        /**
         * Returns early for positions outside datas, as PickAdapter does, because the count is
         * also datas.size here.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            if (position > datas.size - 1){
                return ;
            }
            holder.textview.text = datas[position].pano_name
            print(datas[position].pano_name)

            val iconsrc = datas[position].icon_src?.replace("\\","/")
            println(datas[position].icon_src)

            Glide.with(this@SearchActivity).load(iconsrc).into(holder.imageview)
            holder.imageview.setBackgroundColor(Color.DKGRAY)
            // Reset for recycled holders before the tag checks run.
            holder.tag_1.visibility = View.VISIBLE
            val tags = datas[position].tag_id.split(",")
            if(tags.size >= 2){
                holder.tag_1.text = tags[0]
            }
            if (tags.size == 1){
                holder.tag_1.text = tags[0]
            }
            if(tags.isEmpty()){
                holder.tag_1.visibility = View.INVISIBLE
            }

            // Reports the bind-time position. The listener in initRecycleView uses it to index
            // recommendDatas.
            holder.imageview.setOnClickListener {
                listener?.let { onItemClick -> onItemClick(position) }
            }
        }

        override fun getItemCount() = datas.size
        /**
         * Replaces the list without notifying.
         */
        fun setData(datas:ArrayList<SimplePannoDataDataItem>){
            this.datas = datas
        }
    }


    /**
     * Gives every item a fixed 10 px on the left and right, whatever space and column are passed
     * in. Neighbours therefore sit 20 px apart, with 10 px at each end of the row.
     */
    inner class EvenItemDecoration(
            private val space: Int,
            private val column: Int
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect,
                                    view: View,
                                    parent: RecyclerView,
                                    state: RecyclerView.State) {
            outRect.left = 10
            outRect.right = 10
        }
    }
    /**
     * Splits the gaps so that every column has the same width, with space between columns and at
     * both outer edges. Rows after the first also get space on top.
     */
    inner class EvenGridItemDecoration(
            private val space: Int,
            private val column: Int
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            val spacingEven = space * (column + 1) / column // 计算（item宽度 * column + (column - 1) * space = parent宽度 - left - right，从而得到item宽度  = (parent宽度 - left - right + space) / column
            val columnIndex = position % column
            // Worked case with space 10 and 2 columns, so spacingEven is 15: column 0 gets left 10
            // and right 5, column 1 gets left 5 and right 10. Each item gives up 15 px, and every
            // gap is 10. Integer division can make an outer edge 1 px short for odd values.
            outRect.left = (space * (columnIndex + 1) - columnIndex * spacingEven)
            outRect.right = (spacingEven * (columnIndex + 1) - space * (columnIndex + 1)
                    )
            if (position >= column) {
                outRect.top = space  // item top
            }
        }

    }
    /**
     * Window setup and adapters come first, so that when a request finishes its callback finds an
     * adapter to notify.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)
        initUI()
        initRecycleView()
        loadPickDatas()
        loadRecommendDatas()
        findViewById<Button>(R.id.cancel_btn).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
    /**
     * Sends the url to SphereWebViewActivity as the "url" extra.
     */
    fun jump(url:String){
        val intent = Intent(this,SphereWebViewActivity::class.java)
        intent.putExtra("url",url)
        Tools.jumpToOtherAcitvity(false,this,intent)
    }
    /**
     * Sets up the two horizontal rows and the search grid, each with an adapter over its own
     * shared list. The size of each RecyclerView does not depend on its contents, so
     * setHasFixedSize(true) lets item changes skip a remeasure.
     */
    private fun initRecycleView(){
         val context = this
         val pickAdapter = PickAdapter(pickDatas)
        val pickManager = ScrollSpeedLinearLayoutManger(context)
        pickManager.orientation = LinearLayoutManager.HORIZONTAL
        val pickRecycle = findViewById<RecyclerView>(R.id.recycle_view_1)
        pickRecycle.setHasFixedSize(true)
        pickRecycle.layoutManager = pickManager
        pickRecycle.adapter = pickAdapter
        pickRecycle.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f),2))
        // The position comes from the adapter's bind, and the url is looked up in the same list
        // that the adapter shows.
        pickAdapter.setMyListener {
            val url = pickDatas[it].panoview_url
            jump(url)
        }
         val recommendAdapter = RecommendAdapter(recommendDatas)
        val recommendManager = ScrollSpeedLinearLayoutManger(context)
        recommendManager.orientation = LinearLayoutManager.HORIZONTAL
        val recommendRecycle = findViewById<RecyclerView>(R.id.recycle_view_2)
        recommendRecycle.setHasFixedSize(true)
        recommendRecycle.layoutManager = recommendManager
        recommendRecycle.adapter = recommendAdapter
        recommendRecycle.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(5f),2))
        recommendAdapter.setMyListener {
            val url = recommendDatas[it].panoview_url
            jump(url)
        }
        // The two columns here must match the column count given to EvenGridItemDecoration below, or
        // the offsets no longer balance.
        val searchManager = GridLayoutManager(context,2)
        val searchAdapter = SearchAdapter(searchDatas)
        val searchRecycle = findViewById<RecyclerView>( R.id.search_recycle_view)
        searchRecycle.setHasFixedSize(true)
        searchRecycle.layoutManager = searchManager
        searchRecycle.adapter = searchAdapter
        searchRecycle.addItemDecoration(EvenGridItemDecoration(HomeFragment.dp2px(5f),2))
        // Opens the search result at the tapped position, indexing searchDatas.
        searchAdapter.setMyListener {
            val url = searchDatas[it].panoview_url
            jump(url)
        }
        // This listener casts its layout manager to GridLayoutManager, so it only fits this grid.
        findViewById<RecyclerView>(R.id.search_recycle_view).addOnScrollListener(scrollListener)
        val search_button = findViewById<Button>(R.id.search_button)
        search_button.setOnClickListener(searchHandle)

    }
    /**
     * Binds search results to the grid. Its count is the server total set through
     * itemCountsofSetion, not the number of rows loaded so far.
     */
    inner class SearchAdapter(myDataset: ArrayList<SearchPannoDataItem>) :
            RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {
        var datas = myDataset
        private val myDataset = myDataset

        /**
         * Starts at 0, so the grid shows nothing until the first reply sets the total.
         */
        var itemCounts = 0
        @SuppressLint("ResourceType")
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView = view.findViewById(R.id.title)
            var textViewleft: TextView = view.findViewById(R.id.read)
            var textViewRight:TextView = view.findViewById(R.id.praise)
            var imageview:ImageView = view.findViewById(R.id.imageView)
        }
        var listener:((Int)->Unit)? = null
        fun setMyListener(listener:(Int)->Unit){
            this.listener = listener
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):MyViewHolder {

            val view =

                LayoutInflater.from(parent.context).inflate(R.layout.user_fragment_recycleview_cell, parent, false)

            return MyViewHolder(view)

        }


        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // This guard is needed because getItemCount reports the server total. Positions past
            // the loaded rows show a blank cell with no click until their page arrives.
            if (position > datas.size - 1){
                // Clears the text, cancels any Glide load and drops the click handler. A recycled
                // holder then shows no leftover image and cannot open a previous item's url.
                holder.textview.text = ""
                holder.textViewleft.text = ""
                holder.textViewRight.text = ""
                Glide.with(this@SearchActivity).clear(holder.imageview)
                holder.imageview.setOnClickListener(null)
                return ;
            }
            holder.textview.text = datas[position].pano_name
            // Shows the view count and like count after their labels.
            holder.textViewleft.text = "阅读：${datas[position].seecount}"
            holder.textViewRight.text = "赞：${datas[position].praisecount}"
            Glide.with(this@SearchActivity).load(myDataset[position].icon_src).into(holder.imageview)
            holder.imageview.setOnClickListener {
                listener?.let { onItemClick -> onItemClick(position) }
            }

        }

        /**
         * For example, with a server total of 45 and 20 rows loaded, positions 20 to 44 bind as
         * blank cells.
         */
        override fun getItemCount() = itemCounts
        fun setData(datas:ArrayList<SearchPannoDataItem>){
            this.datas = datas
        }
        /**
         * Sets the total without notifying; loadSearchDatas calls notifyDataSetChanged right after
         * it.
         */
        fun itemCountsofSetion(count:Int){
            itemCounts = count
        }
    }


    /**
     * Sets up the window for each API level and then moves the search field down by the bar height
     * plus 16 dp.
     */
    private fun initUI(){
        // KitKat only gets a translucent status bar. Lollipop and later instead draw a transparent
        // status bar with content laid out beneath it.
        if(hasKitKat() && !hasLollipop()){
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        else if(hasLollipop()){
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigns the flags rather than adding to them, so on M and later LAYOUT_STABLE is
            // replaced by fullscreen layout with a light status bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val parentView = findViewById<ConstraintLayout>(R.id.content_view)

        val editText = findViewById<EditText>(R.id.search_edit_text)
        val constraintSet = ConstraintSet()

        // ConstraintSet.clone requires every child of the ConstraintLayout to have an id, so any
        // child without one gets a generated id first.
        for (item in parentView.getChildren()) {
            if (item.id == View.NO_ID)
                item.id = View.generateViewId()
        }


        constraintSet.clone(parentView)

        // Pins the field's top to the parent's top, with a margin of getNativeBarHeight() plus 16
        // dp converted to pixels.
        constraintSet.connect(editText.id, ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,getNativeBarHeight()+16.dp2px)

        constraintSet.applyTo(parentView)
    }
    /**
     * Linear layout manager whose smooth scroll ends with the target item centred in the list.
     */
    inner class ScrollSpeedLinearLayoutManger(private val context: Context) :
            LinearLayoutManager(context) {
        private val _contxt = context
        override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
            // super starts the default scroller. startSmoothScroll then stops that one and runs
            // the centring scroller in its place. recyclerView must not be null here.
            super.smoothScrollToPosition(recyclerView, state, position)
            val centerSmoothScroller = CenterSmoothScroller(recyclerView!!.context)
            centerSmoothScroller.targetPosition = position
            startSmoothScroll(centerSmoothScroller)
        }

        inner class CenterSmoothScroller(context: Context) :
                LinearSmoothScroller(context) {
            /**
             * Returns the offset that moves the view's centre onto the box's centre, ignoring
             * snapPreference. For a box of 0 to 1000 and a view at 100 to 300, that is 500 minus
             * 200, or 300.
             */
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }
    }

    //MARK: -----------loadPick----------------

    private fun loadPickDatas(){
        // The list is cleared before the request. On failure, a null body or a reply without
        // data, the row stays empty.
        pickDatas.clear()
        // Adds the rows only when the request succeeded and data is present, then notifies the
        // pick row's adapter.
        Fuel.get("${Constraint.serverUrl}/api/frontsite/indexpanos")
                    .responseObject(SimplePannoData.Deserializer()) { _, _, result ->
                        val (res, err) = result
                        if(err == null && res?.data != null){
                            pickDatas.addAll(res.data)
                            findViewById<RecyclerView>(R.id.recycle_view_1)?.adapter?.notifyDataSetChanged()
                        }
                    }
    }

    /**
     * Works like loadPickDatas against the recommend endpoint. The list is cleared first, and on
     * failure or missing data the row stays empty.
     */
    private fun loadRecommendDatas(){
        recommendDatas.clear()
        Fuel.get("${Constraint.serverUrl}/api/frontsite/recommendpanos")
                .responseObject(SimplePannoData.Deserializer()) { _, _, result ->
                    val (res, err) = result
                    if(err == null && res?.data != null){
                        recommendDatas.addAll(res.data)
                        findViewById<RecyclerView>(R.id.recycle_view_2).adapter?.notifyDataSetChanged()
                    }
                }
    }
    /**
     * Last total reported by the server for the current keyword.
     */
    private var searchItemsCounts = 0
    /**
     * Same list instance that SearchAdapter binds. The click handler, searchHandle and
     * loadSearchDatas also read or change it.
     */
    private var searchDatas:ArrayList<SearchPannoDataItem> = ArrayList()
    override fun onResume() {
        super.onResume()
        val editText = findViewById<EditText>(R.id.search_edit_text)
        // The extra's text is searched once and then removed, so coming back from the web view
        // keeps the user's own search.
        val text = intent.getStringExtra("text")?:""
        if(text.isNotEmpty()){
            editText.setText(text, TextView.BufferType.EDITABLE)
            loadSearchDatas(1,editText.text.toString())
            intent.removeExtra("text")
        }

    }
    /**
     * Search reply wrapper. data has no default, so Gson can leave it null, and the callback
     * checks res?.data before using it.
     */
    data class SearchPanno(
        val code: String = "",
        val msg: String = "",
        var data: SearchPannoData
    ){
        class Deserializer : ResponseDeserializable<SearchPanno> {
            override fun deserialize(content: String) = Gson().fromJson(content, SearchPanno::class.java)
        }
    }

    /**
     * count is the total number of hits across all pages. list holds one page and may be null.
     */
    data class SearchPannoData(
        val count: Int = 0,
        val list: ArrayList<SearchPannoDataItem>? = null
    ){
        class Deserializer : ResponseDeserializable<SearchPannoData> {
            override fun deserialize(content: String) = Gson().fromJson(content, SearchPannoData::class.java)
        }
    }
    /**
     * One search hit. All defaults let Gson build it through the no-argument constructor.
     */
    data class SearchPannoDataItem(
        var pano_name: String = "",
        var seecount: Int = 0,
        var icon_src: String = "",
        var praisecount: Int = 0,
        var panoview_url: String = ""
    ){
        class Deserializer : ResponseDeserializable<SearchPannoDataItem> {
            override fun deserialize(content: String) = Gson().fromJson(content, SearchPannoDataItem::class.java)

        }
    }

    /**
     * True means another page may be requested. The scroll listener sets it to false before
     * loadMore, and every reply sets it back to true, whether it succeeded or failed.
     */
    var isLoadingMore = true
    /**
     * Last page number requested; loadSearchDatas resets it to 1 for page 1.
     */
    private var loadPage = 1
    private fun loadMore(){
        // Pre-increments, so after page 1 this requests page 2. The keyword is read from the field
        // at this moment, not from the last search.
        val page = ++loadPage
        val text = findViewById<EditText>(R.id.search_edit_text).text.toString()
        loadSearchDatas(pageIndex = page,keyword = text)
    }
    var scrollListener: RecyclerView.OnScrollListener = object :RecyclerView.OnScrollListener(){
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView!!.layoutManager as GridLayoutManager
            //接近最后一个item的时候
            if (layoutManager!!.findLastVisibleItemPosition() >= layoutManager.itemCount-1-4
                 && dy>0){//判断是否滚动到底部，并且是向下滚动
                if (isLoadingMore){//如果是true,就表示需要去请求数据
                    isLoadingMore = !isLoadingMore
                    loadMore()

                }
            }
        }

    }
    private fun loadSearchDatas(pageIndex:Int = 1,keyword:String = ""){
        // Page 1 clears the list and resets the page counter first, so a new keyword does not
        // append to old results. Later pages append 20 rows each.
        if(pageIndex == 1){
            searchDatas.clear()
            loadPage = 1
        }

        // Page size 20 matches the 20 rows that each later page appends. The three values go to
        // the search endpoint as request parameters.
        val list = listOf("pageIndex" to pageIndex,"pageSize" to 20, "keyword" to keyword)
        Fuel.post("${Constraint.serverUrl}/api/frontpano/searchpano",list).
        responseObject(SearchPanno.Deserializer()){ _, _, result ->
            isLoadingMore = true
            val (res, err) = result
            if(err == null && res?.data != null){
                searchItemsCounts = res.data.count;
                // A first page with no hits hides the grid and returns without touching the
                // adapter. A later search with hits makes it visible again below.
                if(pageIndex == 1 && searchItemsCounts == 0){
                    findViewById<RecyclerView>(R.id.search_recycle_view).visibility = View.INVISIBLE
                    return@responseObject
                }
                // A null list still lets the new total reach the adapter.
                if(res.data.list != null)
                       searchDatas.addAll(res.data.list!!)
                    // The count update, notify and visibility change run on the UI thread. The
                    // cast holds because initRecycleView installed a SearchAdapter on this grid.
                    runOnUiThread {
                        val adapter = findViewById<RecyclerView>(R.id.search_recycle_view).adapter as SearchAdapter
                        adapter.itemCountsofSetion(searchItemsCounts)
                        adapter.notifyDataSetChanged()
                        findViewById<RecyclerView>(R.id.search_recycle_view).visibility = View.VISIBLE

                }

            }

        }
    }

}
