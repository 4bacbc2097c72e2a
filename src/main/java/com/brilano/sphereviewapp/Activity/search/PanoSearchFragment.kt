/*
 * Shows a two-column grid of picked panoramas for the current coordinates and a second two-column
 * grid of paged keyword search results, and opens either kind in SphereWebViewActivity on tap.
 * initView wires both grids, the swipe-to-refresh, the search box and the scroll listener. It then
 * seeds lat and lng from the cached values, loads the picks and starts AMap location polling.
 * Picks come from one GET per refresh into pickDatas, and search results arrive page by page into
 * searchDatas. The loadPage and isLoadingMore fields ensure scrolling starts at most one page
 * request until the previous response returns. Location fixes only update lat, lng and the cache,
 * so they affect the next request rather than reloading anything.
 */
package com.brilano.sphereviewapp.Activity.search

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.NewToast
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment
import java.util.Timer
import java.util.TimerTask

class PanoSearchFragment : BaseFragmet() {

    /**
     * The inflated root is kept so the location callback can later find lite_point in it.
     */
    private lateinit var _view: View
    private lateinit var swipe_refresh: SwipeRefreshLayout
    private lateinit var search_recycle_view: androidx.recyclerview.widget.RecyclerView
    private lateinit var search_recycle_view2: androidx.recyclerview.widget.RecyclerView
    private lateinit var search_edit_text: EditText

    /**
     * Splits the spacing so outer margins and gaps between cells come out equal: si is
     * space*(column+1)/column, and each cell's left and right offsets come from its column index
     * l. With space 10 and 2 columns, si is 15; column 0 gets left 10 and right 5, and column 1
     * gets left 5 and right 10. Both edges are then 10, and the middle gap is 5+5. Integer
     * division can shift a pixel when space*(column+1) is not divisible by column.
     */
    inner class EvenItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: androidx.recyclerview.widget.RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val dc = column + 1
            val si = space * dc / column
            var l = (position % column)
            val r = l + 1
            outRect.left = space * r - l * si
            outRect.right = si * r - r * space
            // Only rows after the first get a top offset, so the first row sits directly at the
            // top of the list.
            if (position >= column) {
                outRect.top = space
            }
        }
    }

    /**
     * Page number of the latest search request; Enter resets it to 1 and loadMore increments it.
     */
    private var loadPage: Int = 1
    /**
     * True means another page may be requested. The scroll listener sets it false before loadMore,
     * and the search response callback sets it true again, even when the request failed.
     */
    var isLoadingMore = true

    var scrollListener: RecyclerView.OnScrollListener = object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            val totalItemCount = layoutManager.itemCount
            // Fires when the last visible position is within five of the adapter's item count and
            // the user scrolls down. For search_recycle_view2 that count is searchItemsCounts, the
            // server total, so with a total of 40 the next page is requested once position 35 is
            // visible.
            if (lastVisibleItem >= totalItemCount - 5 && dy > 0) {
                if (isLoadingMore) {
                    isLoadingMore = !isLoadingMore
                    loadMore()
                }
            }
        }
    }

    /**
     * Requests the page after loadPage using the search box text as it is now, not the keyword
     * that page 1 was fetched with.
     */
    private fun loadMore() {
        loadPage++;
        loadSearchDatas(loadPage, search_edit_text.text.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.pano_search_fragment, container, false)

        initView(_view)

        return _view;
    }

    /**
     * Server-reported total of search matches, set from each page response and returned as
     * SearchAdapter's item count.
     */
    private var searchItemsCounts: Int = 0
    /**
     * These list instances are handed to the adapters in initView, so they are changed in place
     * and followed by notifyDataSetChanged, never reassigned.
     */
    private var searchDatas: ArrayList<SearchPannoDataItem> = ArrayList()
    private var pickDatas: ArrayList<SearchPannoDataItem> = ArrayList()

    private fun initView(_view: View) {
        search_recycle_view = _view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.search_recycle_view)
        search_recycle_view2 = _view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.search_recycle_view2)
        swipe_refresh = _view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        search_edit_text = _view.findViewById<EditText>(R.id.search_edit_text)

        //pickDatas
        val pickLayoutManager = GridLayoutManager(requireActivity(), 2)
        val pickAdapter = PickAdapter(pickDatas)
        search_recycle_view.setHasFixedSize(true)
        search_recycle_view.layoutManager = pickLayoutManager
        search_recycle_view.adapter = pickAdapter
        search_recycle_view.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(5f), 2))
        // The position passed in is the one captured when the cell was bound, and it indexes
        // pickDatas directly.
        pickAdapter.setMyListener(object : ((Int) -> Unit) {
            override operator fun invoke(position: Int) {
                //开启web
                val url = pickDatas[position].panoview_url
                jump(url)
            }
        })

        //searchDatas
        val searchLayoutManager = GridLayoutManager(requireActivity(), 2)
        val searchAdapter = SearchAdapter(searchDatas)
        search_recycle_view2.setHasFixedSize(true)
        search_recycle_view2.layoutManager = searchLayoutManager
        search_recycle_view2.adapter = searchAdapter
        search_recycle_view2.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(5f), 2))
        searchAdapter.setMyListener { position ->
            val url = searchDatas[position].panoview_url
            jump(url)
        }
        // Pull-to-refresh reloads only the picks grid; search results are left untouched.
        swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadPickDatas()
            }
        })

        // Enter key starts a search and hides the keyboard
        search_edit_text.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {

                // Only the key-down of Enter is consumed. Key-up and every other key return false,
                // so the EditText handles them normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event?.action == KeyEvent.ACTION_DOWN) {
                        requireActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                // Resetting loadPage makes the next loadMore fetch page 2 of this
                                // keyword; loadSearchDatas empties the old results because the
                                // page is 1.
                                loadPage = 1
                                loadSearchDatas(keyword = search_edit_text.text.toString())
                                swipe_refresh.isRefreshing = true

                                val imm =
                                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(
                                    search_edit_text.windowToken,
                                    InputMethodManager.HIDE_NOT_ALWAYS
                                )
                            }
                        })
                        return true
                    }
                }
                return false
            }
        })
        search_edit_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Clearing the box only hides the results grid. searchDatas and searchItemsCounts keep
            // the last search until the next page-1 request.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    search_recycle_view2.visibility = View.INVISIBLE;
                }
            }
        })


        // Only the search grid pages on scroll; the picks grid has no scroll listener.
        search_recycle_view2.addOnScrollListener(scrollListener);


        // Start from the cached location, if any

        if (cache_Lat != null && cache_Lng != null) {
            // Either both cached values are used or both become 0f, so after this block lat and
            // lng are non-null, which loadPickDatas relies on.
            lat = cache_Lat
            lng = cache_Lng
        } else {
            lat = 0f
            lng = 0f
        }

        //get pick data list
        loadPickDatas()

        // Location starts after the first picks request is scheduled, so that request uses the
        // cached or zero coordinates.
        initGaodeLocation()

    }

    /**
     * Coordinates read by both loaders and written by the location callback on the UI thread.
     */
    var lat: Float? = null
    var lng: Float? = null

    /**
     * Fetches one page of 20 panoramas ordered by view count for the keyword and appends it to
     * searchDatas; page 1 first empties the list. For page 3 the path is
     * /api/frontsite/panos/3/20, with params sent as the query.
     */
    private fun loadSearchDatas(page: Int = 1, keyword: String = "") {
        if (page == 1) {
            requireActivity().runOnUiThread(
                Runnable {
                    searchDatas.clear()
                    search_recycle_view2.adapter?.notifyDataSetChanged()
                }
            );
        }
        var params: List<Pair<String, Any>>

        // Coordinates are sent only when lat is set. lng is forced non-null because initView and
        // the location callback always assign both together.
        if (lat == null) {
            params = listOf(
                "is_show_pano" to 1,
                "orderBy" to "seecount_DESC",
                "keyword" to keyword
            )
        } else {
            params = listOf(
                "is_show_pano" to 1,
                "orderBy" to "seecount_DESC",
                "lng" to lng!!,
                "lat" to lat!!,
                "keyword" to keyword
            )
        }

        Fuel.get(Constraint.serverUrl + "/api/frontsite/panos/$page/20", params)
            .responseObject(SearchPanno.Deserializer()) { req, res, result ->
                isLoadingMore = true
                // Stops here once the fragment is detached, because requireActivity and
                // requireContext below would throw.
                if (!isAdded) return@responseObject
                System.out.println(req)
                System.out.println(res)
                requireActivity().runOnUiThread(
                    Runnable {
                        swipe_refresh.isRefreshing = false
                    }
                );
                val panno = result.component1()
                val error = result.component2()
                // A failed request or a body without data leaves the list and count unchanged;
                // only the spinner is stopped.
                if (error == null && panno?.data != null) {
                    // count is the server's total number of matches, not the size of this page.
                    // SearchAdapter reports it as its item count.
                    searchItemsCounts = panno.data.count
                    // A first page with no matches hides the results grid, shows a toast and
                    // returns.
                    if (page == 1 && searchItemsCounts == 0) {
                        search_recycle_view2.visibility = View.INVISIBLE
                        Tools.NewToast(requireContext(), "无匹配结果")
                        return@responseObject
                    }
                    if (panno.data.list != null) {
                        // Pages are appended in arrival order, so grid positions map straight to
                        // searchDatas indices.
                        searchDatas.addAll(panno.data.list!!)
                    }
                    requireActivity().runOnUiThread(
                        Runnable {
                            System.out.println("search_recycle_view2.adapter?.notifyDataSetChanged()")
                            search_recycle_view2.adapter?.notifyDataSetChanged()
                            // Made visible again here because clearing the box or an empty first
                            // page hides the grid.
                            search_recycle_view2.visibility = View.VISIBLE
                        }
                    );
                }
            }
    }

    /**
     * Opens SphereWebViewActivity with the panorama address in the url extra, handing the start to
     * Tools.jumpToOtherAcitvity.
     */
    fun jump(url: String) {
        var intent = Intent(
            requireContext(),
            SphereWebViewActivity::class.java
        )
        intent.putExtra("url", url)
        Tools.jumpToOtherAcitvity(false, requireActivity(), intent)
    }

    /**
     * Binds pickDatas into the same cell layout as the search grid; the item count is the list
     * size, so bound positions normally have data.
     */
    inner class PickAdapter(private val datas: ArrayList<SearchPannoDataItem>) :
        androidx.recyclerview.widget.RecyclerView.Adapter<PickAdapter.MyViewHolder>() {

        /**
         * Tap callback that receives the bound position; while it is null, taps do nothing.
         */
        var listener: ((Int) -> Unit)? = null

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var title: TextView = view.findViewById<TextView>(R.id.title)
            var lable1: TextView = view.findViewById<TextView>(R.id.lable1)
            var lable2: TextView = view.findViewById<TextView>(R.id.lable2)
            var lable3: TextView = view.findViewById<TextView>(R.id.lable3)
            var lable4: TextView = view.findViewById<TextView>(R.id.lable4)
            var lable5: TextView = view.findViewById<TextView>(R.id.lable5)
            var cover: ImageView = view.findViewById<ImageView>(R.id.cover)
            var content_view: androidx.cardview.widget.CardView =
                view.findViewById<CardView>(R.id.content_view)
        }

        fun setMyListener(listener: (Int) -> Unit) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickAdapter.MyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.new_style_pano_cell, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // A position past the end returns early and leaves the recycled cell showing whatever
            // it held before.
            if (position > datas.size - 1) {
                return
            }

            holder.title.text = datas[position].pano_name
            holder.lable1.text = Tools.getTextReading(datas[position].seecount)
            holder.lable2.text = datas[position].user_nickname
            holder.lable3.text = Tools.getTextReading(datas[position].praisecount)
            // lable4 is always hidden in this grid.
            holder.lable4.visibility = View.INVISIBLE


            Glide.with(requireActivity()).load(datas[position].icon_src).into(holder.cover)


            // The distance label appears only for a positive distance; null, zero and negative
            // values hide it. For 1234.7 the value is truncated to 1234 before
            // Tools.getKmTextReading formats it, and 'm' is appended to that result.
            if (datas[position].distance == null) {
                holder.lable5.visibility = View.INVISIBLE
            } else {
                if (datas[position].distance!! > 0) {
                    holder.lable5.visibility = View.VISIBLE
                    holder.lable5.text = "" + datas[position].distance?.toInt()?.let { Tools.getKmTextReading(it) } + 'm'
                } else {
                    holder.lable5.visibility = View.INVISIBLE
                }
            }


            // The click is set on the card view, and the listener receives the position as it was
            // when this holder was bound.
            holder.content_view.setOnClickListener(View.OnClickListener {
                System.out.println("holder.view.setOnClickListener")
                listener?.invoke(position)
            })


        }

        override fun getItemCount(): Int {
            return datas.size
        }
    }

    /**
     * Same cell layout as PickAdapter, but for keyword results. Its item count is the server total,
     * not the number of loaded items.
     */
    inner class SearchAdapter(private val datas: ArrayList<SearchPannoDataItem>) :
        androidx.recyclerview.widget.RecyclerView.Adapter<SearchAdapter.MyViewHolder>() {

        /**
         * Set in initView to open searchDatas[position]. Blank cells remove their click, so this
         * never receives a position beyond the loaded list.
         */
        var listener: ((Int) -> Unit)? = null

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var title: TextView = view.findViewById<TextView>(R.id.title)
            var lable1: TextView = view.findViewById<TextView>(R.id.lable1)
            var lable2: TextView = view.findViewById<TextView>(R.id.lable2)
            var lable3: TextView = view.findViewById<TextView>(R.id.lable3)
            var lable4: TextView = view.findViewById<TextView>(R.id.lable4)
            var lable5: TextView = view.findViewById<TextView>(R.id.lable5)
            var cover: ImageView = view.findViewById<ImageView>(R.id.cover)
            var content_view: androidx.cardview.widget.CardView =
                view.findViewById<CardView>(R.id.content_view)
        }

        fun setMyListener(listener: (Int) -> Unit) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.new_style_pano_cell, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            // The item count is searchItemsCounts, so it can be larger than datas. Positions past
            // the loaded items show a blank cell with no click until their page arrives.
            if (position > datas.size - 1) {
                holder.title.text = ""
                holder.lable1.text = ""
                holder.lable2.text = ""
                holder.lable3.text = ""
                holder.lable5.visibility = View.INVISIBLE
                // Clearing the Glide request keeps a recycled holder from showing, or later
                // receiving, the cover of the item it held before.
                Glide.with(requireActivity()).clear(holder.cover)
                holder.content_view.setOnClickListener(null)
                return
            }

            holder.title.text = datas[position].pano_name
            holder.lable1.text = Tools.getTextReading(datas[position].seecount)
            holder.lable2.text = datas[position].user_nickname
            holder.lable3.text = Tools.getTextReading(datas[position].praisecount)
            holder.lable4.visibility = View.INVISIBLE

            // Same distance rule as in PickAdapter.
            if (datas[position].distance == null) {
                holder.lable5.visibility = View.INVISIBLE
            } else {
                if (datas[position].distance!! > 0) {
                    holder.lable5.visibility = View.VISIBLE
                    holder.lable5.text = "" + datas[position].distance?.toInt()?.let { Tools.getKmTextReading(it) } + 'm'
                } else {
                    holder.lable5.visibility = View.INVISIBLE
                }
            }

            Glide.with(requireActivity()).load(datas[position].icon_src).into(holder.cover)

            holder.content_view.setOnClickListener(View.OnClickListener {
                System.out.println("holder.view.setOnClickListener")
                listener?.invoke(position)
            })


        }

        override fun getItemCount(): Int {
            return searchItemsCounts
        }
    }

    /**
     * Empties the picks grid at once and shows the spinner. After 100 ms on a new Timer thread, it
     * requests the index panoramas for the current coordinates, for example
     * indexpanos?lat=31.2&lng=121.5. Results are added to pickDatas, which was cleared at the
     * start of this call.
     */
    private fun loadPickDatas() {
        pickDatas.clear()
        swipe_refresh.isRefreshing = true
        search_recycle_view.adapter?.notifyDataSetChanged()

        Timer("loadPickDatas", false).schedule(object : TimerTask() {
            override fun run() {
                // lat!! depends on initView having set the coordinates first; lng is concatenated
                // as it is.
                Fuel.get(Constraint.serverUrl + "/api/frontsite/indexpanos?lat=" + lat!! + "&lng=" + lng)
                    .responseObject(SimplePannoData.Deserializer()) { _, _, result ->
                        if (!isAdded) return@responseObject
                        requireActivity().runOnUiThread(
                            Runnable {
                                swipe_refresh.isRefreshing = false
                            }
                        );
                        val panno = result.component1()
                        val error = result.component2()
                        // On error or missing data the grid stays empty, and the spinner has
                        // already been stopped.
                        if (error == null && panno?.data != null) {
                            pickDatas.addAll(panno.data)
                            requireActivity().runOnUiThread(
                                Runnable {
                                    search_recycle_view.adapter?.notifyDataSetChanged()
                                }
                            );
                        }
                    }
            }
        }, 100)

    }

    /**
     * Envelope of a search response, filled by Gson. Because data has no default, Kotlin emits no
     * no-argument constructor, so Gson can leave data null despite its type; that is why callers
     * check panno?.data.
     */
    data class SearchPanno(val code: String = "", val msg: String = "", var data: SearchPannoData) {
        // Deserializer
        class Deserializer : ResponseDeserializable<SearchPanno> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, SearchPanno::class.java)
        }
    }

    /**
     * count is the total number of matches across all pages, while list holds only this page.
     * Every parameter has a default, so Kotlin emits a no-argument constructor: a missing count
     * becomes 0 and a missing list stays null.
     */
    data class SearchPannoData(
        val count: Int = 0,
        val list: ArrayList<SearchPannoDataItem>? = null
    ) {
        class Deserializer : ResponseDeserializable<SearchPannoData> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, SearchPannoData::class.java)
        }
    }

    /**
     * Response of the picks endpoint, whose data is a plain array of items. Like SearchPanno it
     * has no no-argument constructor, so data may be null after parsing.
     */
    data class SimplePannoData(
        val code: String = "",
        val msg: String = "",
        var data: ArrayList<SearchPannoDataItem>
    ) {
        // Deserializer
        class Deserializer : ResponseDeserializable<SimplePannoData> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, SimplePannoData::class.java)
        }
    }

    /**
     * One panorama as shown in both grids. Every field has a default, so fields missing from the
     * JSON keep their defaults; distance stays null when absent, which hides the distance label.
     */
    data class SearchPannoDataItem(
        var pano_name: String = "--- ---- ----",
        var seecount: Int = 0,
        var icon_src: String = "",
        var praisecount: Int = 0,
        var panoview_url: String = "",
        var user_nickname: String = "--- -- ",
        var distance: Float? = null
    ) {
        class Deserializer : ResponseDeserializable<SearchPannoDataItem> {
            override fun deserialize(content: String) =
                Gson().fromJson(content, SearchPannoDataItem::class.java)
        }
    }

    //gaode
    var mLocationClient: AMapLocationClient? = null
    /**
     * The client, its options and the polling timer live as long as the view and are released in
     * onDestroyView.
     */
    var mLocationOption: AMapLocationClientOption? = null
    var checkTimer: Timer? = null


    /**
     * Configures a battery-saving AMap client without address lookup, recording privacy display
     * and consent before constructing it. A Timer then calls startLocation at once and every
     * 5*60*1000 = 300000 ms, that is, every five minutes.
     */
    private fun initGaodeLocation() {
        //初始化定位
        AMapLocationClient.setApiKey("YOUR_AMAP_API_KEY")
        AMapLocationClient.updatePrivacyShow(context, true, true)
        AMapLocationClient.updatePrivacyAgree(context, true)
        mLocationClient = AMapLocationClient(getContext())
        mLocationOption = AMapLocationClientOption()
        mLocationOption?.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)

        //低功耗
        mLocationOption?.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving)
        // address
        mLocationOption?.setNeedAddress(false)

        mLocationClient?.setLocationOption(mLocationOption)
        mLocationClient?.stopLocation()
        mLocationClient?.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(amapLocation: AMapLocation?) {
                if (amapLocation != null) {
                    // Error code 0 is a successful fix. Any other code is only logged, and lat and
                    // lng keep their previous values.
                    if (amapLocation.getErrorCode() == 0) {
                        val log = "\n                            Location Ok:\n                             " +
                                amapLocation.getLatitude() + "\n                            " +
                                amapLocation.getLongitude() + "\n                        "
                        System.out.println(log)

                        requireActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                // New coordinates and the cache take effect on the next request;
                                // nothing is reloaded here.
                                lat = amapLocation.getLatitude().toFloat()
                                lng = amapLocation.getLongitude().toFloat()

                                cache_Lat = lat
                                cache_Lng = lng

                                val pulseView =
                                    _view.findViewById<View>(R.id.lite_point)
                                // Shown after each successful fix; nothing in this class hides it
                                // again.
                                pulseView.visibility = View.VISIBLE
                            }
                        })
                    } else {
                        val errText = "AmapError\",\"location Error, ErrCode:\n                                " +
                                amapLocation.getErrorCode() + "\n                                " +
                                amapLocation.getErrorInfo()
                        System.out.println(errText)

                    }
                }
            }
        })
        checkTimer = Timer()
        checkTimer!!.schedule(object : TimerTask() {
            override fun run() {
                mLocationClient?.startLocation()
            }
        }, 0, 5 * 60 * 1000)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The client is stopped and destroyed, and the timer is cancelled, so no scheduled
        // startLocation can run once the view that made them is gone.
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
        checkTimer?.cancel()
        checkTimer = null
    }
}
