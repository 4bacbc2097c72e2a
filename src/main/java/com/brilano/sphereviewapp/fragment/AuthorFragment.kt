/*
 * Shows a two-column grid of authors loaded from the server page by page, with keyword search and
 * endless scrolling. onCreateView sets up the title bar, grid, spacing, scroll listener and click
 * handler, then loads page 1; onStart attaches the search button. loadDatas sends a GET with the
 * page index, a page size of 20 and the search text, then appends the results to authorDatas. The
 * adapter holds that same list, so a notify on the UI thread is enough to show new rows.
 * isLoadingMore lets only one next-page request run at a time, and loadPage records the last page
 * asked for.
 */
package com.brilano.sphereviewapp.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.Activity._new.NewAuthorDetailActivity
import com.brilano.sphereviewapp.Author
import com.brilano.sphereviewapp.AuthorItem
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools

class AuthorFragment : BaseFragmet() {

    private lateinit var recyclerView :RecyclerView
    lateinit var  _view:View
    private lateinit var nocontent : TextView
    private lateinit var searchEditText : EditText
    private var authorDatas = ArrayList<AuthorItem>()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.author_fragment, container, false)
        var titleBar = _view.findViewById<TitleBar>(R.id.title_bar)
        // parseColor reads eight digits as ARGB, so the leading 00 makes this background fully
        // transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitle("作者推荐")
        titleBar.setTitleColor(Color.BLACK)

        titleBar.setActionTextColor(Color.WHITE)

        searchEditText = _view.findViewById(R.id.search_edit_text)
        nocontent = _view.findViewById(R.id.nocontent)
        val layoutManager = GridLayoutManager(getContext(),2)
        // The adapter keeps a reference to authorDatas rather than a copy, so clear and addAll on
        // the fragment's list change what the grid shows.
        val mAdapter  = MyAdapter(authorDatas)
        recyclerView = _view.findViewById(R.id.recyclerView)
        //设置recyclerView变成固定的尺寸，让recyclerView性能优化
        recyclerView.setHasFixedSize(true)
        //设置layout管理器
        recyclerView.setLayoutManager(layoutManager)
        //设置适配器
        recyclerView.setAdapter(mAdapter)
        recyclerView.addItemDecoration(EvenItemDecoration(HomeFragment.dp2px(10f), 2))
        recyclerView.addOnScrollListener(scrollListener)
        // The callback receives the clicked author's user_id and opens the detail screen with it
        // as the "userID" extra.
        mAdapter.setMyListener {
            val intent = Intent(getContext(),NewAuthorDetailActivity::class.java)
            intent.putExtra("userID",it)
            Tools.jumpToOtherAcitvity(false,requireActivity(),intent)
        }


        // page defaults to 1, so this first load starts from an empty list.
        loadDatas()

        return _view
    }

    override fun onStart() {
        super.onStart()
        // The click listener is bound here on every start, not in onCreateView, and requireView
        // needs the view that onCreateView returned.
        requireView().findViewById<Button>(R.id.search_button).setOnClickListener(searchbtnHandle)
    }

    /**
     * True means a next-page load may start. It turns false when loadMore fires and back to true
     * as soon as any response arrives, whether that response is an error or an empty page.
     */
    var isLoadingMore = true
    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int
        ) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val lastPosition = layoutManager.findLastVisibleItemPosition()
            // itemCount includes the adapter's extra trailing cell. With 20 authors, itemCount is
            // 21, so a load triggers once position 16 or later is visible.
            if (lastPosition >= layoutManager.itemCount - 5) {
                // Only downward scrolling triggers a load, so scrolling back up near the end does
                // not request pages.
                if (dy > 0) {
                    if (isLoadingMore) {
                        isLoadingMore = !isLoadingMore
                        loadMore()
                    }
                }
            }
        }
    }


    private val searchbtnHandle: View.OnClickListener =
        object : View.OnClickListener {
            override fun onClick(view: View) {
                // The list is emptied and notified before the new request, so old results vanish
                // while the search runs.
                authorDatas.clear()

                var adapter = recyclerView.adapter
                if (adapter != null) {
                    adapter.notifyDataSetChanged()
                }
                recyclerView.smoothScrollToPosition(0)
                // Resetting the page means the next scroll-triggered loadMore asks for page 2 of
                // the new search.
                loadPage = 1
                loadDatas()

            }

        }

    class EvenItemDecoration(private val space: Int, private val column: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            //分别为每个子view设置左右边距。像这样进行设置，不会出现 recyclerview 右侧边距过 大的问题
            val itemWidth = (space * (column + 1) / column)
            // For column 2 and space 30, itemWidth is 45. Position 0 gets left 30 and right 15,
            // and position 1 gets left 15 and right 30. Every cell takes 45 px in total, and the
            // outer edges and the middle gap each come to 30.
            val left = (position % column + 1) * space - (position % column) * itemWidth
            val right = itemWidth - left
            outRect.left = left
            outRect.right = right
            // The first row gets no top offset, and each later row gets one space above it.
            if (position >= column) {
                outRect.top = space
            }
        }

    }

    private fun loadMore() {
        // The page is advanced before the request and is not rolled back if that page comes back
        // empty or fails.
        this.loadPage ++
        loadDatas(loadPage)
    }

    private var loadPage : Int  = 1
    private fun loadDatas( page : Int = 1) {
        // Page 1 always starts from an empty list, whether it comes from the first load or from a
        // search.
        if (page == 1) {
            authorDatas.clear()
        }
        var searchText = ""
        // An empty field sends an empty keyword.
        if (searchEditText.text.toString().length!=0) {
            searchText = searchEditText.text.toString()
            println(searchText)
        }
        val params = listOf("pageIndex" to page, "pageSize" to 20, "keyword" to searchText)

        Fuel.get(Constraint.serverUrl + "/api/front/getauthorlist",params).responseObject(Author.Deserializer()) { _, response , result ->
            isLoadingMore  = true
            val (author, error) = result
            if (error == null) {

                if (author != null) {

                    // An empty page adds nothing and leaves the views as they were.
                    if (author.data.isEmpty()) {
                        activity?.runOnUiThread {  }
                        return@responseObject

                    }
                    authorDatas.addAll(author.data)
                    activity?.runOnUiThread {
                        // A successful non-empty page shows the grid and hides the "no content"
                        // view.
                        recyclerView.visibility = View.VISIBLE
                        nocontent.visibility = View.INVISIBLE
                        var adapter = recyclerView.adapter

                        if (adapter != null) {
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }





    inner class MyAdapter(private val myDataset: ArrayList<AuthorItem>)  :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        var datas : ArrayList<AuthorItem> =  ArrayList<AuthorItem>()
        var listener : ((Int) -> Unit)? = null

        fun setMyListener(listener : (Int) -> Unit) {
            this.listener = listener
        }
        init {
            // datas is the very list passed in, so it shares state with the fragment's
            // authorDatas.
            datas  = myDataset
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MyAdapter.MyViewHolder {
            // Create a new view, which defines the UI of the list item
            val  view =    LayoutInflater.from(parent.context)
                .inflate(R.layout.user_fragment_recycleview_cell, parent, false)

            return MyViewHolder(view)
        }

        inner class MyViewHolder(val view : View) : RecyclerView.ViewHolder(view) {



            var textview = view.findViewById<TextView>(R.id.title)
            var textViewleft = view.findViewById<TextView>(R.id.read)
            var textViewRight = view.findViewById<TextView>(R.id.praise)
            var  imageview  = view.findViewById<ImageView>(R.id.imageView)

        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            if (position >= datas.size) {
                // The position equal to datas.size is the extra trailing cell from getItemCount,
                // and it is kept invisible.
                holder.view.visibility = View.INVISIBLE
                return
            } else if ( position > datas.size - 1) {
                return
            }

            // A holder last used for the trailing cell is shown again.
            holder.view.visibility = View.VISIBLE
            holder.textview.text = datas[position].nickname
            run {
                if (datas[position].seecount != null) {
                    // Counts above 10000 are shown in tenths of 万. For example, 12345 becomes
                    // 1.2345 and is formatted as "1.2" using the default locale. A count of
                    // exactly 10000 is printed as it is.
                    if ((datas[position].seecount as Int) > 10000) {
                        val f: Float = ((datas[position].seecount as Int) / 10000.0).toFloat()
                        val  data  = String.format("%.1f",f)
                        holder.textViewleft.text = "阅读：$data" + "万"
                        return@run
                    }
                }
                holder.textViewleft.text = "阅读：" + datas[position].seecount

            }

            run {
                if (datas[position].praisecount != null) {
                    // The Int is widened to Float for this comparison, giving the same 10000
                    // threshold as the read count.
                    if ((datas[position].praisecount as Int) > 10000f) {
                        var f: Float = (datas[position].praisecount as Int) / 10000f

                        var  data  = String.format("%.1f",f)
                        holder.textViewRight.text = "赞：$data" + "万"
                        return@run//跳出代码块
                    }
                }
                holder.textViewRight.text = "赞：" + datas[position].praisecount
            }

            var avatar = datas[position].avatar
            // Backslashes in the avatar path are turned into forward slashes before loading.
            // Glide.with(fragment) ties the request to this fragment's lifecycle.
            avatar = avatar?.replace("\\", "/")
            Glide.with(this@AuthorFragment).load(avatar).into(holder.imageview)


            //添加点击事件
            holder.imageview.setOnClickListener {
                // The position is read at click time, as a search may have cleared the list since.
                val index = holder.adapterPosition
                if (listener != null && index in datas.indices) {
                    // user_id is cast to Int before it is handed to the listener set by
                    // setMyListener.
                    listener?.let { open -> open(datas[index].user_id as Int) }
                }
            }

        }

        override fun getItemCount() : Int  {
            if (datas.isEmpty()) {
                return 0
            } else {
                // A non-empty list reports one more item than it holds, for the hidden trailing
                // cell; for example, 20 authors gives 21.
                return datas.size + 1
            }
        }


        public fun setData(data: ArrayList<AuthorItem> ) {
            // Replacing datas breaks the link to the fragment's authorDatas, so later
            // fragment-side changes stop reaching this adapter.
            datas = data

        }

    }

}
