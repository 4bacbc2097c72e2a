/*
 * Shows the signed-in user's panoramas in a two-column grid with keyword and category search,
 * paged loading and deletion. onCreate builds the grid and then requests the first page and the
 * category list. Every server call goes through Fuel with the token from getTOKEN(), and each is
 * skipped when that token is null or empty. userSphereDatas is one list shared by the activity and
 * MyAdapter, so each load appends to it and then posts notifyDataSetChanged. A first-page load
 * saves the keyword and category that loadMore repeats, while the scroll listener drives loadMore
 * and isLoadingMore gates it.
 */
package com.brilano.sphereviewapp.Activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.UserSphereView
import com.brilano.sphereviewapp.UserSphereViewDataItem
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment
import kotlinx.android.synthetic.main.manager_activity.*

class ManagerActivity : NavigationActivity() {
    // Does the same as search(): it empties the list, returns to the top and reloads page 1 with
    // the typed keyword and the category for the selected spinner position.
    private val searchBtnHandle = View.OnClickListener {
        userSphereDatas.clear()
        recycle_view.scrollToPosition(0)
        var typeId = type_spinner.selectedItemPosition

        // Falls back to no category when the spinner has no selection (-1, before the categories
        // load) or its position has no matching entry in panocates.
        if (typeId >= 0 && typeId <= panocates.size - 1) {
            loadUserSphereViewDatas(1, search_edit_text.text.toString(), panocates.get(typeId))
        } else {
            loadUserSphereViewDatas(1, search_edit_text.text.toString())
        }
    }

    // Category ids in spinner order. updateType puts -1 at index 0 for the first, uncategorised
    // entry, then adds one cate_id per category in server order. Example: categories with ids 3
    // and 7 give [-1, 3, 7], so spinner position 2 asks for category 7.
    private var panocates: ArrayList<Int> = ArrayList<Int>()

    // Triggers the next page when the grid is scrolled down to within five items of the end.
    // Example: with 20 items loaded, a last visible position of 15 passes, since 15 >= 20 - 5.
    var scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val lm: GridLayoutManager = recyclerView.layoutManager as GridLayoutManager
            val lastVisibleItemPosition = lm.findLastVisibleItemPosition()


            val number = 5
            if (lastVisibleItemPosition >= lm.itemCount - number && dy > 0) {

                // isLoadingMore is true while no page request is outstanding. It is set false here
                // and back to true when the response callback in loadUserSphereViewDatas runs,
                // whatever the result.
                if (isLoadingMore) {
                    //防止重复滑动导致的 多次调用函数
                    isLoadingMore = !isLoadingMore
                    loadMore()
                }
            }
        }
    }
    private var userSphereDatas: ArrayList<UserSphereViewDataItem> = ArrayList<UserSphereViewDataItem>()
    private var userSphereLoadPage: Int = 1
    // The keyword and category of the current first page; load more asks for the same query.
    private var userSphereKeywords: String = ""
    private var userSphereCateid: Int = -1
    // true means a further page may be requested; the scroll listener clears it and the load
    // callback sets it again.
    var isLoadingMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.manager_activity)


        initUI()
        val gridLayoutManager = GridLayoutManager(this,2)
        val mAdapter = MyAdapter(userSphereDatas)
        // Cells send "del" with a pano id to ask for confirmation before deleting, and "jump" to
        // open that panorama; any other command is ignored.
        mAdapter.setMyListener { cmd, panoId ->

            when (cmd) {
                "del"-> {
                    Dialog(0, panoId)
                }
                "jump"->{
                    // The pano id is appended to Constraint.panoUrl, and the result is opened in
                    // SphereWebViewActivity.
                    jump(Constraint.panoUrl + "$panoId")
                }

            }

        }
        recycle_view.apply {
            setHasFixedSize(true)
            layoutManager = gridLayoutManager
            adapter = mAdapter
            // Spacing for two columns, matching the span count given to the GridLayoutManager
            // above.
            addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f), 2))
        }
        recycle_view.addOnScrollListener(scrollListener)
        // The initial load uses the defaults: page 1, no keyword and category -1.
        loadUserSphereViewDatas()
        updateType()
        search_btn.setOnClickListener(searchBtnHandle)
        // Only the Done action runs a search and hides the keyboard, yet returning true consumes
        // every editor action.
        search_edit_text.setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE){
                search()

                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            System.out.println(actionId)
            System.out.println(KeyEvent.KEYCODE_ENTER)
            true
        }

    }

    private fun jump(url:String?) {
        var i = Intent(this, SphereWebViewActivity::class.java)
        i.putExtra("url", url)
        Tools.jumpToOtherAcitvity(false, this, i)
    }

    // Types other than 0 show the buttons without a title or message.
    private fun Dialog(type: Int = 0, panoId: Int) {

        val builder = AlertDialog.Builder(this)
        if (type == 0) {
            builder.setTitle("删除此项目？")
            builder.setMessage("将会删除此项目和包含所有内容。")
        }

        // Only the positive button acts, passing the pano id to del; the negative button just
        // closes the dialog.
        builder.setPositiveButton("删除") { dialog, which ->
            del(panoId)
        }
        builder.setNegativeButton("取消") { dialog, which ->

        }
        runOnUiThread {
            builder.show()

        }
    }

    private fun del(panoId: Int) {
        if(getTOKEN()==null || getTOKEN()!!.isEmpty()){
            return
        }
        // Deletes on the server with the token as a query parameter. Only a response whose code is
        // 100 reloads the grid from page 1 and shows a toast; errors and other codes change
        // nothing on screen.
        Fuel.delete(Constraint.serverUrl + "/api/user/panos/" + panoId + "?token=" + getTOKEN()).responseObject(PanoDel.Deserializer()) { request, response, result ->

            val (data, error) = result
            if (data?.code == 100) {

                runOnUiThread {
                    search()
                    Toast.makeText(this, "已删除该项目。", Toast.LENGTH_LONG).show()

                }
            }

        }

    }


    private fun initUI() {
        // On KitKat before Lollipop the status bar is made translucent. From Lollipop on, the
        // window draws its own system bar background with a transparent status bar and lays
        // content out beneath it.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {// 5.0以上
            val window = window
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView = window.decorView
            //设置系统UI元素的可见性
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        // From Marshmallow this replaces the visibility flags set above: it drops LAYOUT_STABLE
        // and adds the light status bar flag, so status bar icons are drawn dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        }
        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回")
        titleBar.setTitle("管理作品")
        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener {
            finish()
        }
        // ConstraintSet.clone needs every child of the layout to have an id, so any child without
        // one gets a generated id first.
        val constraintLayout = findViewById<ConstraintLayout>(R.id.content_view)
        val constraintSet = ConstraintSet()
        var children = getChildren(constraintLayout)
        for (view: View in children) {
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
        }
        constraintSet.clone(constraintLayout)
        // Because content is laid out under the status bar, the title bar's top is connected to
        // the parent's top with getNativeBarHeight() as the margin.
        constraintSet?.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())

        constraintSet?.applyTo(constraintLayout)


    }

    // Restarts the list from page 1 using the current text and the spinner's category. Positions
    // outside panocates, such as -1 before categories load, fall back to no category. Called after
    // a delete and on the keyboard Done action.
    fun search() {
        userSphereDatas.clear()
        recycle_view.scrollToPosition(0)
        var typeId = type_spinner.selectedItemPosition

        if (typeId >= 0 && typeId <= panocates.size - 1) {
            loadUserSphereViewDatas(1, search_edit_text.text.toString(), panocates.get(typeId))
        } else {
            loadUserSphereViewDatas(1, search_edit_text.text.toString())
        }
    }


    // Resets panocates to the single -1 entry, even without a token, and then fetches the
    // categories. On success the spinner gets a first label plus one label per category, and their
    // ids are appended to panocates in the same order. A failure or an empty list leaves the
    // spinner without an adapter.
    private fun updateType() {
        panocates.clear()
        panocates.add(-1)
        if(getTOKEN() ==null || getTOKEN()!!.isEmpty()){
            return
        }
        Fuel.get(Constraint.serverUrl + "/api/user/panocates?token=" + getTOKEN()).responseObject(PanoCates.Deserializer()) { _, response, result ->

            val (panocates, err) = result
            if (err == null && panocates != null && panocates.data != null && !panocates.data.isEmpty()) {
                val datas = ArrayList<String>();
                datas.add("时间顺序")
                for (item in panocates.data) {
                    datas.add(item.name)
                    // A missing cate_id is stored as -1, so choosing that entry searches with no
                    // category.
                    this.panocates.add(item.cate_id ?: -1)
                }
                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, datas)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                runOnUiThread {
                    type_spinner.adapter = adapter
                }
            }
        }

    }

    // Requests one page of the user's panoramas and appends it to userSphereDatas. Page 1 first
    // empties the list and resets the paging state, and later pages rely on the keyword and
    // category saved then.
    private fun loadUserSphereViewDatas(page: Int = 1, keywords: String = "", cateid: Int = -1) {
        if(getTOKEN() == null || getTOKEN()!!.isEmpty()){
            return
        }
        if (page == 1) {
            userSphereDatas.clear()
            recycle_view.adapter?.notifyDataSetChanged()
            userSphereLoadPage = 1
            userSphereKeywords = keywords
            userSphereCateid = cateid
        }
        // The path carries the page number and 20. cateid, token and keyword go as query
        // parameters, with -1 and an empty keyword sent as they are.
        Fuel.get(
            Constraint.serverUrl + "/api/user/panos/" + page + "/20",
            listOf("cateid" to cateid, "token" to getTOKEN(), "keyword" to keywords)
        ).responseObject(UserSphereView.Deserializer()) { _, response, result ->
            isLoadingMore = true

            val (userSphereView, err) = result

            // An error or empty list leaves the current items and the adapter untouched; a first
            // page has already emptied the grid when it was requested.
            if (err == null) {
                if (userSphereView != null) {
                    if (userSphereView.data.list != null && !userSphereView.data.list.isEmpty()) {
                        userSphereDatas.addAll(userSphereView.data.list)

                        runOnUiThread {
                            recycle_view.adapter?.notifyDataSetChanged()
                        }
                    }


                }
            }

        }

    }

    private fun loadMore() {
        // The page counter moves forward before the request. The saved query keeps every later
        // page consistent with page 1.
        userSphereLoadPage++

        loadUserSphereViewDatas(userSphereLoadPage, userSphereKeywords, userSphereCateid)

    }

    // myDataset and datas start as the activity's userSphereDatas. So the activity's clear and
    // addAll calls, followed by notifyDataSetChanged, are what update the grid.
    inner class MyAdapter(private val myDataset: ArrayList<UserSphereViewDataItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        var datas = myDataset
        var listener: ((String, Int) -> Unit)? = null

        fun setMyListener(listener: (String,Int) -> Unit) {
            this.listener = listener
        }
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview: TextView = view.findViewById<TextView>(R.id.title)
            var textViewleft: TextView = view.findViewById<TextView>(R.id.read)
            var textViewRight: TextView = view.findViewById<TextView>(R.id.praise)
            var imageview: ImageView = view.findViewById<ImageView>(R.id.imageView)
            var btn = view.findViewById<Button>(R.id.del_button)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MyAdapter.MyViewHolder {
            // create a new view
            val view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.manager_recycle_view_cell, parent, false)

            return MyViewHolder(view)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if (position > datas.size - 1) return;


            holder.textview?.text = datas[position].pano_name
            // Click listeners are attached only for items with a pano id. Each listener reads the
            // item at the bound position when it is clicked.
            if(datas[position].pano_id !=null){
                holder.btn.setOnClickListener {

                    listener?.invoke("del",datas[position].pano_id!!)

                }
                holder.imageview.setOnClickListener {

                    listener?.invoke("jump",datas[position].pano_id!!)

                }
            }




            // The thumbnail comes from full_icon_src and is loaded through Glide, tied to the
            // activity.
            Glide.with(this@ManagerActivity).load(myDataset.get(position).full_icon_src).into(holder.imageview)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = datas.size
        fun setData(datas: ArrayList<UserSphereViewDataItem>) {
            this.datas = datas
        }

    }

    // Response of the delete call; del only checks whether code is 100.
    data class PanoDel(val code: Int? = null) {
        class Deserializer : ResponseDeserializable<PanoDel> {
            override fun deserialize(content: String): PanoDel? =
                Gson().fromJson(
                    content,
                    PanoDel::class.java
                )
        }
    }
    // Category list response; updateType takes spinner labels and ids from data.
    data class PanoCates (val code:Int? = null, var data:ArrayList<Cates>){
        class Deserializer : ResponseDeserializable<PanoCates> {
            override fun deserialize(content: String): PanoCates? =
                Gson().fromJson(
                    content,
                    PanoCates::class.java
                )
        }

    }
    // One category: name becomes the spinner label, and cate_id is the value later sent as cateid.
    data class Cates(var name:String = "",var cate_id:Int? = null){

        class Deserializer : ResponseDeserializable<Cates> {
            override fun deserialize(content: String): Cates? =
                Gson().fromJson(
                    content,
                    Cates::class.java
                )
        }
    }
    // Splits horizontal spacing so outer edges and inner gaps are equal. Example with space=10,
    // column=2: everySpace=15; column 0 gets left 10, right 5; column 1 gets left 5, right 10. Every cell
    // loses 15 and the middle gap is 10. Integer division can drop a pixel when space*(column+1)
    // is not divisible by column.
    inner class EvenItemDecoration(private val space: Int, private val column: Int) :
        RecyclerView.ItemDecoration() {


        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val index = parent.getChildAdapterPosition(view)
            // each cell's share of the total horizontal spacing
            val everySpace: Int = (space * (column + 1)) / column

            // Example for column 2: index 3 is column 1 of the second row, so it gets left 5,
            // right 10 and top 10. Indexes 0 and 1 form the first row and get no top offset.
            val currentColumn: Int = index % column
            outRect.left = space * (currentColumn + 1) - everySpace * currentColumn
            outRect.right = everySpace * (currentColumn + 1) - space * (currentColumn + 1)
            if (index >= column) {
                outRect.top = space
            }
        }
    }
}
