/*
 * Shows the signed-in user's profile screen: a header with name, avatar and account details, and a
 * two-column grid listing either the user's own panoramas or their collected ones, chosen by a
 * segmented toggle. When the fragment starts or is shown again, a delayed check either swaps in a
 * login card or fills the header from a session request and reloads both lists. Each list is paged
 * 20 items at a time through Fuel GET calls, and the scroll listener asks for the next page of
 * whichever list preloadType names. isLoadingMore stops a second page request from starting until
 * the current one's callback has run. One adapter serves both tabs by pointing at one backing
 * ArrayList or the other.
 */
package com.brilano.sphereviewapp.fragment

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.Activity.CreateNewProjectActivity
import com.brilano.sphereviewapp.Activity.InfosEditActivity
import com.brilano.sphereviewapp.Activity.ManagerActivity
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity.UserSettingsActivity
import com.brilano.sphereviewapp.Activity._new.ChangeAvatorActivity
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.UserSession
import com.brilano.sphereviewapp.UserSphereView
import com.brilano.sphereviewapp.UserSphereViewDataItem
import info.hoang8f.android.segmented.SegmentedGroup
import java.util.Timer
import kotlin.concurrent.schedule

class UserFragment : BaseFragmet() {
    private lateinit var _view: View
    private lateinit var workTypeSegmented: SegmentedGroup
    private lateinit var settingBtn: Button
    private lateinit var createNewBtn: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var user_head_imageview: ImageView
    private lateinit var loginFragment: LoginFragment
    /**
     * Picks the tab that loadMore pages: 0 means the own-works list and counter, 1 the collection
     * list and counter. Any other value makes loadMore do nothing.
     */
    var preloadType = 0

    /**
     * Gate for infinite scroll, where true lets a next-page request start. The scroll listener
     * flips it to false before calling loadMore, and each load callback sets it back to true
     * before looking at the result, so a failed request also reopens the gate.
     */
    private var isLoadingMore = true

    /**
     * Opens the settings screen with an empty "Username" extra. activity!! requires the fragment
     * to be attached when the click arrives.
     */
    var settingHandle = object: View.OnClickListener {
        override fun onClick(v: View?) {
            var intent = Intent(context, UserSettingsActivity::class.java)
            intent.putExtra("Username", "")
    
            Tools.jumpToOtherAcitvity(false, activity!!, intent)
        }
    }

    /**
     * On a toggle, scrolls to the top, empties the chosen list, points the shared adapter at it
     * and requests its first page. The loader's page-1 branch clears the same list again, so the
     * grid stays empty until the response adds rows.
     */
    var checkedChangeListener = object: RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (checkedId) {
                R.id.work_type_work -> {
                    preloadType = 0
                    recyclerView.scrollToPosition(0)
                    // The cast holds because onCreateView installs a MyAdapter as this
                    // RecyclerView's adapter.
                    val myAdapter = recyclerView.adapter as UserFragment.MyAdapter
                    userSphereDatas.clear()
                    myAdapter.setData(userSphereDatas)
                    myAdapter.notifyDataSetChanged()
                    loadUserSphereViewDatas()
                }
                R.id.work_type_collection -> {
                    preloadType = 1
                    recyclerView.scrollToPosition(0)
                    val myAdapter = recyclerView.adapter as UserFragment.MyAdapter
                    userCollectionDatas.clear()
                    myAdapter.setData(userCollectionDatas)
                    myAdapter.notifyDataSetChanged()
                    loadUserCollectionViewDatas()
                }
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.user_fragment, container, false)
        _view = view

        workTypeSegmented = view.findViewById(R.id.work_type_segmented)
        val radioWork = workTypeSegmented.findViewById<RadioButton>(R.id.work_type_work)
        // The works button is checked before the listener is attached, so this first selection
        // starts no load. The initial data arrives through checkLogin instead.
        radioWork.isChecked = true
        workTypeSegmented.setOnCheckedChangeListener(checkedChangeListener)

        // Two spans. The decoration below gets the same column count, so its per-column offsets
        // line up with the grid's spans.
        var gridLayoutManager = GridLayoutManager(this.context, 2)
        var adapter = MyAdapter(userSphereDatas)
        var recyclerView =
            view.findViewById<RecyclerView>(R.id.user_works_recyclerview)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            EvenItemDecoration(HomeFragment.dp2px(10f), 2)
        )

        // The property must be set before any callback runs, because the toggle listener, both
        // loaders and notify calls all read this.recyclerView.
        this.recyclerView = recyclerView

        // Receives a pano_id from the adapter and ignores null. Otherwise it appends the id to
        // Constraint.panoUrl (id 42 becomes panoUrl + "42") and opens that URL in the web view.
        adapter.setMyListener { i ->
            if (i == null) {
                return@setMyListener
            }
            val url = Constraint.panoUrl + i
            this@UserFragment.jump(url)
        }
        recyclerView.addOnScrollListener(scrollListener)

        settingBtn = view.findViewById<Button>(R.id.setting)
        settingBtn.setOnClickListener(settingHandle)
        val managerBtn = view.findViewById<Button>(R.id.manager_btn)
        managerBtn.setOnClickListener(managerBtnHandle)
        createNewBtn = view.findViewById<Button>(R.id.create_btn)
        // Runs only while the fragment has an activity. Inside apply, this is that activity, which
        // serves as both the Intent's context and the starter.
        createNewBtn.setOnClickListener {
            run {
                activity?.apply {
                    Intent(this, CreateNewProjectActivity::class.java).also {
                        Tools.startActivityForResult(false, this, it)
                    }
                }
            }
        }
        user_head_imageview = view.findViewById(R.id.user_head_imageview)
        user_head_imageview.isClickable = true
        user_head_imageview.setOnClickListener {
            // The avatar change screen opens only when getToken() returns a non-empty value. Taps
            // while signed out do nothing.
            val token = getToken()
            if (token.isNullOrEmpty()) {
                return@setOnClickListener
            }
            Intent(
                requireContext(),
                ChangeAvatorActivity::class.java
            ).also {
                Tools.startActivityForResult(
                    false,
                    requireActivity(),
                    it
                )
            }
        }

        return _view
    }

    /**
     * Opens the given URL in SphereWebViewActivity under the "url" extra.
     */
    private fun jump(url: String) {
        var intent = Intent(context, SphereWebViewActivity::class.java)
        intent.putExtra("url", url)
        Tools.jumpToOtherAcitvity(false, activity!!, intent)
    }

    /**
     * Starts a next-page load when the user scrolls downward (dy > 0) and the last visible
     * position is within five of the end. With 20 items loaded, reaching position 15 or beyond
     * triggers it. The isLoadingMore flag keeps the many onScrolled calls that follow from sending
     * duplicate requests.
     */
    var scrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val gridLayoutManager: GridLayoutManager =
                recyclerView.layoutManager as GridLayoutManager
            //判断当前界面显示的条目是否到了要铺满全屏
            if (gridLayoutManager.findLastVisibleItemPosition() >= gridLayoutManager.itemCount - 5 && dy > 0
            ) {
                if (isLoadingMore)
                //通过改变isLoadingMore为相反值，以便禁止调用数据更新
                {
                    isLoadingMore = !isLoadingMore
                    loadMore()
                }
            }
        }
    }

    /**
     * Backing lists and next-page counters for the two tabs. The adapter holds a reference to one
     * of these lists rather than a copy, so the loaders add items here and then only need to
     * notify the adapter.
     */
    private var userSphereDatas = arrayListOf<UserSphereViewDataItem>()
    private var userSphereLoadPage = 1
    private var userCollectionDatas = arrayListOf<UserSphereViewDataItem>()
    private var userCollectionLoadPage = 1

    /**
     * Binds cells from whichever list datas currently references. Changes to the fragment's lists
     * show up only after a notify call.
     */
    inner class MyAdapter(private val myDataset: ArrayList<UserSphereViewDataItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        /**
         * Set through setMyListener. A tap invokes it with the item's pano_id, and nothing happens
         * if it is unset.
         */
        var listener: ((Int?) -> Unit)? = null
        var datas = arrayListOf<UserSphereViewDataItem>()

        init {
            datas = myDataset
        }

        /**
         * Looks up the title, read-count, praise-count and image views once per inflated cell, so
         * binding only assigns values.
         */
        inner class MyViewHolder(v: View) :
            RecyclerView.ViewHolder(v) {
            val view = v
            var textview: TextView
            var textViewleft: TextView
            var textViewRight: TextView
            var imageview: ImageView

            init {
                textview = v.findViewById(R.id.title)
                textViewleft = v.findViewById(R.id.read)
                textViewRight = v.findViewById(R.id.praise)
                imageview = v.findViewById(R.id.imageView)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {
            // create a new view
            val cellView =
                LayoutInflater.from(parent.context).inflate(R.layout.user_fragment_recycleview_cell, parent, false)
            return MyViewHolder(cellView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // A position past the end of datas leaves the cell untouched instead of indexing out
            // of range.
            if (position > datas.size - 1) {
                return
            }
            holder.textview.text = datas[position].pano_name
            // Read count and praise count are shown after fixed Chinese labels.
            holder.textViewleft.text = "阅读：${datas[position].seecount}"
            holder.textViewRight.text = "赞：${datas[position].praisecount}"
            // The listener reads the row's position and the list on click, not when the row is
            // bound; a row whose position is unknown or past the list opens nothing.
            holder.imageview.setOnClickListener {
                datas.getOrNull(holder.adapterPosition)?.let { listener?.invoke(it.pano_id) }
            }

            // Glide is bound to the fragment, so the load follows the fragment's lifecycle, and it
            // writes full_icon_src into the cell's image.
            Glide.with(this@UserFragment).load(datas[position].full_icon_src).into(holder.imageview)
        }

        override fun getItemCount(): Int {
            return datas!!.size
        }

        /**
         * Swaps the referenced list without notifying. Callers call notifyDataSetChanged
         * afterwards, as the toggle listener does.
         */
        fun setData(datas: ArrayList<UserSphereViewDataItem>) {
            this.datas = datas
        }

        fun setMyListener(listener: (Int?) -> Unit) {
            this.listener = listener
        }
    }

    /**
     * Sets each cell's left and right insets so that every column gets the same total inset: a gap
     * of space at both outer edges and a combined gap of space between columns. From the second
     * row on, a top gap of space separates the rows.
     */
    inner class EvenItemDecoration(space: Int, column: Int) : RecyclerView.ItemDecoration() {

        private val space: Int
        private val column: Int

        init {
            this.space = space
            this.column = column
        }

        /**
         * @param outRect 边界
         * @param view    recyclerView ItemView
         * @param parent  recyclerView
         * @param state    recycler 内部数据管理
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            //获取View 在整个RecyclerView 中位置 从0 开始
            val itemPosition: Int = parent.getChildAdapterPosition(view)
            //宽度
            val width: Int = (column + 1) * space / column

            //当前位置占了多宽
            val margin_left = (itemPosition%column+1)*space
            //当前位置占了多宽
            val margin_right = width*(itemPosition%column+1)

            //进行预处理，当前view左右面的坐标
            outRect.left = margin_left - itemPosition%column*width
            // With 2 columns and space 30, width is 45. Position 0 gets left 30 and right 15, and
            // position 1 gets left 60-45=15 and right 90-60=30, so each cell loses 45 and the
            // middle gap is 30. With an odd space, integer division rounds width down by up to one
            // pixel.
            outRect.right = margin_right - space*(itemPosition%column+1)
            //处理顶部边距
            if (itemPosition >= column) {
                // Cells in the first row (positions below column) get no top inset, so the grid
                // starts flush with its top.
                outRect.top = space
            }
        }
    }

    /**
     * Reloads both lists from page 1, whichever tab is showing. The adapter only displays the list
     * it currently references.
     */
    private fun freshRecycleViewData() {
        loadUserSphereViewDatas()
        loadUserCollectionViewDatas()
    }

    override fun onStart() {
        super.onStart()
        // Runs the login check 400 ms after start, posted from a Timer thread to the UI thread;
        // a fragment that has lost its activity by then skips it.
        Timer("CheckLogin", false).schedule(400) {
            activity?.apply {
                runOnUiThread(Runnable() {
                    checkLogin()
                })
            }
        }
    }

    /**
     * When the fragment is shown again through hide/show, the same 400 ms delayed login check runs
     * on the UI thread. Hiding it does nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden == false) {
            Timer("SettingUp2", false).schedule(400) {
                activity?.apply {
                    runOnUiThread(Runnable() {
                        checkLogin()
                    })
                }
            }
        }
    }

    /**
     * A null or empty TOKEN routes to the login card. Otherwise the header and both lists are
     * refreshed, so every visible return asks for page 1 again.
     */
    internal fun checkLogin() {
        if (TOKEN.isNullOrEmpty()) {
            showLogin()
        } else {
            freshUserData()
        }
    }

    /**
     * Looks through the activity's fragments and returns if a LoginFragment is already present, so
     * repeated checks don't stack login cards. Otherwise it hands a new LoginFragment to
     * MainActivity.replaceCard.
     */
    private fun showLogin() {
        var showed = false
        val manager = activity!!.supportFragmentManager
        val list = manager.fragments
        for (i in list) {
            if (i is LoginFragment) {
                showed = true
                break
            }
        }
        if (showed) {
            return
        }
        loginFragment = LoginFragment()
        (getActivity() as MainActivity?)?.replaceCard(loginFragment)
    }

    /**
     * Requests 20 of the user's panoramas per page, with cateid "0" and the token as query
     * parameters. The callback appends the page to userSphereDatas and posts a notify to the UI
     * thread. An error or an empty page adds nothing and sends no notify.
     */
    private fun loadUserSphereViewDatas(page: Int = 1) {
        if (TOKEN == null) {
            return
        }
        // Page 1 clears the list before the request and restarts paging, so a failed refresh
        // leaves it empty.
        if (page == 1) {
            userSphereDatas.clear()
            userSphereLoadPage = 1
            recyclerView.adapter?.notifyDataSetChanged()
        }
        val params = listOf<Pair<String, String>>("cateid" to "0", "token" to TOKEN!!)
        Fuel.get(Constraint.serverUrl + "/api/user/panos/" + page + "/20", params)
            .responseObject(UserSphereView.Deserializer()) { req, res, result ->

                isLoadingMore = true
                // Fuel's result destructures into a value and an error. The error branch returns
                // before the value branch is reached.
                val (fresh, err) = result
                err?.run {
                    return@responseObject
                }
                fresh?.run {
                    if (data.list.isEmpty()) {
                        return@responseObject
                    }
                    userSphereDatas.addAll(data.list)
                    activity?.apply {
                        runOnUiThread(Runnable() {
                            recyclerView.adapter?.notifyDataSetChanged()
                        })
                    }
                }
            }
    }

    /**
     * Uses the same paging scheme for collected panoramas, with only the token as a query
     * parameter. It has no empty-page check, so an empty page still posts a notify.
     */
    private fun loadUserCollectionViewDatas(page: Int = 1) {
        if (TOKEN == null) {
            return
        }
        if (page == 1) {
            userCollectionDatas.clear()
            userCollectionLoadPage = 1
            recyclerView.adapter?.notifyDataSetChanged()
        }
        val params = listOf<Pair<String, String>>("token" to TOKEN!!)
        Fuel.get(Constraint.serverUrl + "/api/user/collects/" + page + "/20", params)
            .responseObject(UserSphereView.Deserializer()) { req, res, result ->

                isLoadingMore = true
                val (fresh, err) = result
                err?.run {
                    return@responseObject
                }
                fresh?.run {
                    userCollectionDatas.addAll(data.list)
                    activity?.apply {
                        runOnUiThread(Runnable() {
                            recyclerView.adapter?.notifyDataSetChanged()
                        })
                    }
                }
            }
    }

    /**
     * Called only from the scroll listener, after it has closed the isLoadingMore gate.
     */
    private fun loadMore() {
        when (preloadType) {
            // The page counter is pre-incremented, so the first load-more asks for page 2 after
            // the initial page-1 load. Each page-1 load sets it back to 1.
            0 -> loadUserSphereViewDatas(++userSphereLoadPage)
            1 -> loadUserCollectionViewDatas(++userCollectionLoadPage)
        }
    }

    /**
     * Fills the name and avatar from stored values on the UI thread first. It then requests the
     * session for the info line and the brief. The list reload at the end starts without waiting
     * for that response.
     */
    fun freshUserData() {
        activity?.apply {
            runOnUiThread(Runnable() {
                val textView: TextView = requireView().findViewById(R.id.user_name_textview)
                textView.text = USER_NAME
                Glide.with(this@UserFragment).load(AVATAR).into(user_head_imageview)
            })
        }

        Fuel.get(Constraint.serverUrl + "/api/user/session", listOf("token" to TOKEN))
            .responseObject(UserSession.Deserializer()) { request, response, result ->
                val (fresh, err) = result
                err?.run {
                    return@responseObject
                }
                fresh?.run {
                    // Builds "area | package | date 加入". createddt is cut at its first "T", so a
                    // timestamp in that form keeps only the part before the time.
                    var userInfos = ""
                    userInfos += "${data.areatext} |"
                    userInfos += " ${data.packagename} |"
                    userInfos += " ${data.createddt.split("T").first()} 加入"
                    // Stores data.phone under the key "phone" before the text views are updated.
                    save("phone", data.phone)

                    activity?.apply {
                        runOnUiThread(Runnable() {
                            var userInfosTextView: TextView = requireView().findViewById(R.id.user_infos_textview)
                            userInfosTextView.text = userInfos
                            var userBriefTextView: TextView = requireView().findViewById(R.id.user_brief_textview)
                            userBriefTextView.text = data.dec
                        })
                    }
                }

            }

        freshRecycleViewData()
    }

    /**
     * Opens ManagerActivity. onCreateView attaches it to the manager button.
     */
    private var managerBtnHandle = object: View.OnClickListener {
        override fun onClick(v: View?) {
            var intent = Intent(context, ManagerActivity::class.java)
            Tools.jumpToOtherAcitvity(false, activity!!, intent)
        }
    }

    /**
     * Opens InfosEditActivity when used as a click listener. Like the other handlers, it requires
     * an attached activity.
     */
    private var infosBtnHandle = object: View.OnClickListener {
        override fun onClick(v: View?) {
            var intent = Intent(context, InfosEditActivity::class.java)
            Tools.jumpToOtherAcitvity(false, activity!!, intent)
        }
    }


}
