/*
 * Shows the user's collected spheres in a two-column grid with pull-to-refresh and paged loading.
 * onCreateView inflates the layout, and initView wires the refresh layout, adapter, spacing
 * decoration and scroll listener, then fetches page 1. loadUserSphereViewDatas requests pages of
 * 20 using the token from getTOKEN. It appends results to userSphereDatas, the same list the
 * adapter binds, and passes the server's total count to the adapter. The scroll listener calls
 * loadMore once scrolling passes the loaded items, and tapping a loaded cell opens
 * SphereWebViewActivity after a 270 ms delay.
 */
package com.brilano.sphereviewapp.fragment._new

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.UserSphereView
import com.brilano.sphereviewapp.UserSphereViewDataItem
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment
import java.util.Timer
import java.util.TimerTask

class UserCollectionFragment : BaseFragmet() {

    private lateinit var _view: View
    lateinit var recyclerView: RecyclerView

    /**
     * Server total from the last successful response; it is copied into the adapter, which uses it
     * as its item count.
     */
    var totalCount = 0
    /**
     * True when another page may be requested; false while a loadMore request is waiting for its
     * response.
     */
    var isLoadingMore = true

    /**
     * The adapter holds this same list by reference, so clearing or appending here changes what
     * the grid binds without handing over a new list.
     */
    var userSphereDatas = ArrayList<UserSphereViewDataItem>()
    /**
     * Number of the newest page asked for, starting at 1 to match the page segment of the request
     * path.
     */
    private var userSphereLoadPage: Int = 1
    lateinit var swipe_refresh: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View
    {
        _view = inflater.inflate(R.layout.new_user_collection_fragment, container, false)
        initView(_view)
        return _view
    }

    private fun initView(view: View?) {
        view?.let {
            swipe_refresh = it.findViewById(R.id.swipe_refresh)
            // The spinner starts at once because initView ends by starting the first load.
            swipe_refresh.isRefreshing = true
            swipe_refresh.setOnRefreshListener { reload() }
            val layoutManager = GridLayoutManager(context, 2)
            val myAdapter = MyAdapter(userSphereDatas)
            myAdapter.setMyListener { event, position ->
                if (event == "open") {
                    // Positions from the loaded size up to totalCount are empty placeholder cells
                    // with no item to open.
                    if (position > userSphereDatas.size - 1) {
                        return@setMyListener
                    }
                    if (activity == null) {
                        return@setMyListener
                    }

                    val intent = Intent(context, SphereWebViewActivity::class.java)
                    intent.putExtra("url", Constraint.panoUrl + userSphereDatas[position].pano_id)

                    // A TimerTask runs on the timer's own thread, so the jump is posted back to
                    // the main thread; if the fragment has lost its activity during the 270 ms,
                    // nothing opens.
                    val timer = Timer("open sphere", false)
                    val timerTask: TimerTask = object: TimerTask() {
                        override fun run() {
                            activity?.runOnUiThread () {
                                Tools.jumpToOtherAcitvity(false, requireActivity(), intent)
                            }
                        }
                    }
                    timer.schedule(timerTask, 270)
                }
            }
            recyclerView = it.findViewById<RecyclerView>(R.id.recyclerview).apply {
                setHasFixedSize(true)
                this.layoutManager = layoutManager
                adapter = myAdapter
            }
            // The column argument of 2 matches the GridLayoutManager span count; the decoration's
            // arithmetic depends on them being equal.
            recyclerView.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f), 2))
            recyclerView.addOnScrollListener(scrollListener)
            loadUserSphereViewDatas()
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val manager = recyclerView.layoutManager as GridLayoutManager
            val position = manager.findLastVisibleItemPosition()
            val itemCount = manager.itemCount
            // Because the item count is the server total, the last visible position reaches the
            // loaded size only when the user scrolls into unloaded cells. isLoadingMore blocks
            // repeat requests until the response callback sets it back to true.
            if (position >= userSphereDatas.size && dy > 0 && isLoadingMore) {
                // Cleared before loadMore so that further onScrolled calls during the same fling
                // don't start the same request again.
                isLoadingMore = false
                loadMore()
            }
        }
    }

    /** Reloads page 1, as pulling to refresh does; the login card calls it after a login. */
    fun reload() {
        // Resetting the counter makes a later loadMore continue from page 2 after a refresh.
        userSphereLoadPage = 1
        loadUserSphereViewDatas()
    }

    private fun loadMore() {
        // The counter advances before the request, so it always names the page just asked for.
        userSphereLoadPage++
        loadUserSphereViewDatas(userSphereLoadPage)
    }

    /**
     * With no token the method does nothing, and the list and spinner stay as they were.
     */
    private fun loadUserSphereViewDatas(page: Int = 1) {
        val token = getTOKEN()
        token?.let {
            activity?.runOnUiThread {
                swipe_refresh.isRefreshing = true
            }
            if (page == 1) {
                // Page 1 replaces the list instead of appending, but the grid isn't notified until
                // the response arrives.
                userSphereDatas.clear()
            }
            val parameters = listOf(
                "token" to token
            )
            // The path carries the page number and a page size of 20. Fuel sends the token as a
            // query parameter, and UserSphereView.Deserializer parses the body.
            Fuel.get(Constraint.serverUrl.plus("/api/user/collects/$page/20"), parameters)
                    .responseObject(UserSphereView.Deserializer()) { req, res, result ->
                        System.out.println(res)
                        activity?.runOnUiThread () {
                            swipe_refresh.isRefreshing = false
                        }
                        // Set again whether or not the request succeeded, so a failed page doesn't
                        // stop later scroll-triggered loads.
                        isLoadingMore = true
                        val (userSphereView, error) = result
                        if (error == null && userSphereView != null) {
                            // An empty later page changes nothing; an empty first page goes on to
                            // show the emptied list with the server's count.
                            if (userSphereView.data.list.isEmpty() && page != 1) {
                                return@responseObject
                            }
                            // For example, a count of 45 with 20 items loaded gives 45 cells;
                            // positions 20 to 44 stay empty until pages 2 and 3 arrive.
                            totalCount = userSphereView.data.count
                            val myAdapter = recyclerView.adapter as MyAdapter?
                            myAdapter?.let {
                                it.totalCount = totalCount
                            }
                            userSphereDatas.addAll(userSphereView.data.list)
                            activity?.runOnUiThread {
                                // Posted to the main thread because the Fuel callback may run off
                                // it.
                                recyclerView.adapter?.notifyDataSetChanged()
                            }
                        }
                    }
        }
    }

    /**
     * Binds the fragment's list, but its cell count comes from totalCount rather than from the
     * list size.
     */
    inner class MyAdapter(private val myDataset: ArrayList<UserSphereViewDataItem>) :
            RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        /**
         * Written by the fragment after each successful response; it stays 0 until the first one,
         * so the grid starts with no cells.
         */
        var totalCount = 0
        var datas: ArrayList<UserSphereViewDataItem> = myDataset
        var listener: ((String, Int) -> Unit)? = null

        fun setMyListener(listener: ((String, Int) -> Unit)) {
            this.listener = listener
        }

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var title: TextView = view.findViewById(R.id.title)
            var lable1: TextView = view.findViewById(R.id.lable1)
            var lable2: TextView = view.findViewById(R.id.lable2)
            var lable3: TextView = view.findViewById(R.id.lable3)
            var lable4: TextView = view.findViewById(R.id.lable4)
            var lable5: TextView = view.findViewById(R.id.lable5)
            var cover: ImageView = view.findViewById(R.id.cover)
            var content_view: CardView = view.findViewById(R.id.content_view)
        }

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MyViewHolder {
            val cellView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.new_style_pano_cell, parent, false)
            return MyViewHolder(cellView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Positions between the loaded size and totalCount have no data yet, so the cell
            // shows empty rather than what a recycled holder last showed.
            if ((datas.size - 1) < position) {
                holder.title.text = ""
                holder.lable1.text = ""
                holder.lable2.text = ""
                holder.lable3.text = ""
                Glide.with(this@UserCollectionFragment).clear(holder.cover)
                holder.content_view.setOnClickListener(null)
                return
            }

            holder.title.text = datas[position].pano_name
            holder.lable1.text = Tools.getTextReading(datas[position].seecount)
            holder.lable2.text = datas[position].nickname
            holder.lable3.text = Tools.getTextReading(datas[position].praisecount)
            // Only loaded cells hide lable4; placeholder cells leave lable4 and lable5 as the
            // recycled holder had them.
            holder.lable4.visibility = View.INVISIBLE

            Glide.with(this@UserCollectionFragment)
                    .load(datas[position].icon_src)
                    .into(holder.cover)

            // The click passes the position captured at bind time to the fragment's listener,
            // which checks it against the loaded size again.
            holder.content_view.setOnClickListener {
                listener?.invoke("open", position)
            }
        }

        /**
         * Reports the server's total rather than the loaded count, so the grid can hold cells for
         * items not fetched yet; onBindViewHolder shows those positions empty and the open
         * listener skips them.
         */
        override fun getItemCount(): Int {
            return totalCount
        }
    }

    inner class EvenItemDecoration(private val space: Int, private val column: Int) :
            RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position: Int = parent.getChildAdapterPosition(view) //获取view 在adapter中的位置

            // spread the spacing evenly across the columns
            val itemWidth = (space*(column + 1))/column
            // Column index of the cell, from 0 to column - 1.
            val i = position % column

            // With 30 px and 2 columns, the left column gets left 30 and right 15, and the right
            // column gets left 15 and right 30. The outer edges are 30 px and the gap between
            // cells is 15 + 15 = 30.
            outRect.left = space.times(i+1) - i*itemWidth
            outRect.right = itemWidth*(i+1) - space.times(i+1)

            // Every row after the first gets one space above it.
            if (position >= column) {
                outRect.top = space
            }

            // The first two positions get double spacing on top. They make up the first row only
            // while the grid has 2 columns.
            if (position == 0 || position == 1) {
                outRect.top = space.times(2)
            }
        }
    }
}
