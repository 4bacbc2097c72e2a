/*
 * Shows a paged author search list: a page-1 load runs on creation, on pull-to-refresh or when
 * Enter is pressed in the search box, and scrolling near the end requests the next page. Each load
 * sends a GET with the page index, a page size of 20 and the box's text, and deserializes the
 * reply with Author.Deserializer. Results are appended on the UI thread to authorDatas, which the
 * adapter holds by reference, so clearing or filling that list is what the RecyclerView shows.
 * searchCount and isLoadingMore are shared by the triggers and the reply callback to drop stale
 * replies and stop repeated next-page requests. Tapping a row opens NewAuthorDetailActivity with
 * that author's user_id.
 */
package com.brilano.sphereviewapp.Activity.search

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.NewAuthorDetailActivity
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.Author
import com.brilano.sphereviewapp.AuthorItem
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint

class AuthorSearchFragment : BaseFragmet() {

    private lateinit var _view: View;
    private lateinit var search_recycle_view: RecyclerView;
    private lateinit var swipe_refresh: SwipeRefreshLayout;
    private lateinit var search_edit_text: EditText;
    private var authorDatas: ArrayList<AuthorItem> = arrayListOf();
    /**
     * True when a next-page load may start; the scroll listener sets it false and any reply that
     * is not dropped sets it back to true.
     */
    private var isLoadingMore = true;
    /**
     * Last page index requested; reset to 1 by refresh and Enter, incremented by loadMore.
     */
    private var loadPage = 1;
    /** Counts page-1 loads, so a reply to a request started before the latest one is dropped. */
    private var searchCount = 0;
    //监听器
    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Triggers a next-page load when the last visible row is within 5 of the end, e.g. with 20
        // items, once row 15 is visible.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The cast holds because initView installs a LinearLayoutManager.
            var lm: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager;
            //如果是末尾，就加载更多
            if ((lm.findLastVisibleItemPosition() >=
                        (lm.itemCount - 5))
            ) {
                // Only downward scrolls count, and only one load may be in flight at a time.
                if (dy > 0 && isLoadingMore) {
                    //请求数据
                    isLoadingMore = !isLoadingMore;
                    loadMore();
                }
            }

        }
    }


    //============Lift Cycle===================
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.author_search_fragment, container, false);
        // Views are bound and the first page is requested before the view is returned.
        initView(_view);
        return _view;
    }

    private fun initView(view: View) {
        search_recycle_view = view.findViewById(R.id.search_recycle_view)
        swipe_refresh = view.findViewById(R.id.swipe_refresh);
        search_edit_text = view.findViewById(R.id.search_edit_text)
        //init Recycler
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL;
        // The adapter gets the same list object as authorDatas, not a copy, so changes to
        // authorDatas reach it.
        val adapter = MyAdapter(authorDatas)

        adapter.setMyListener { position ->
            val intent = Intent(this@AuthorSearchFragment.context, NewAuthorDetailActivity::class.java)
            // The position comes from the bind-time click handler and indexes authorDatas
            // directly.
            intent.putExtra("userID", this@AuthorSearchFragment.authorDatas[position].user_id);
            Tools.jumpToOtherAcitvity(false, this.requireActivity(), intent);
        }

        search_recycle_view.setHasFixedSize(true);
        search_recycle_view.layoutManager = layoutManager
        search_recycle_view.adapter = adapter;
        // Adds 8 and 4 unit gaps between rows; see EvenItemDecoration.
        search_recycle_view.addItemDecoration(EvenItemDecoration())


        search_recycle_view.isClickable = true;
        search_recycle_view.isFocusable = true;
        search_recycle_view.addOnScrollListener(scrollListener);
        //Swipe_Refresh是下拉的转条
        swipe_refresh.setOnRefreshListener {
            // A refresh always starts over at page 1, dropping any next-page paging.
            loadPage = 1;
            loadDatas();
        }
        //回车搜索
        search_edit_text.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only key-down is handled, so one Enter press runs one search; key-up falls
                // through to false.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    this.requireActivity().runOnUiThread {
                        loadPage = 1;
                        loadDatas();
                        // Enter does not come from the swipe gesture, so the spinner is turned on
                        // by hand here.
                        swipe_refresh.isRefreshing = true;
                        val imm =
                            this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(search_edit_text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
                    }

                    // Consuming the event keeps Enter from reaching the EditText.
                    return@OnKeyListener true;
                }
            }
            false
        });
        //加载数据的方法
        swipe_refresh.isRefreshing = true;
        //loadDatas
        loadDatas();
    }

    private fun loadMore() {
        // The page is advanced before the request, so loadPage names the page being fetched.
        loadPage += 1;
        loadDatas(loadPage);
    }

    private fun loadDatas(page: Int = 1) {
        // Page 1 replaces the results. The list is cleared now, and the new items are appended
        // when the response arrives; replies to earlier requests are dropped.
        if (page == 1) {
            authorDatas.clear();
            // Refreshing at once shows an empty list while the new page loads.
            search_recycle_view.adapter?.notifyDataSetChanged();
            // Bumping the counter makes replies to any earlier request stale.
            searchCount += 1;
        }
        // The counter is captured so the callback can compare it with the value current when the
        // reply arrives.
        val count = searchCount;
        val keywards = if (search_edit_text.text.toString().length == 0) {
            "";
        } else {
            search_edit_text.text.toString();
        }

        val parameters = listOf(
            "pageIndex" to page,
            "pageSize" to 20,
            "keyword" to keywards
        );

        // Builds the URL from Constraint.serverUrl with the page, size and keyword as query
        // parameters.
        Fuel.get(Constraint.serverUrl + "/api/front/getauthorlist", parameters)
            .responseObject(Author.Deserializer()) { request, response, result ->
                println(request);
                println(response);
                // A reply is ignored if the fragment is detached, where requireActivity would
                // throw, or if a newer page-1 load started since this request.
                if (!isAdded || count != searchCount) {
                    return@responseObject;
                }

                this.requireActivity().runOnUiThread {
                    swipe_refresh.isRefreshing = false;// stop refrash;
                }

                // Re-enabled before the error check, so a failed request still lets scrolling
                // retry.
                isLoadingMore = true;
                val (authors, _) = result;
                // component2() is the error; on an error or missing data nothing is added and the
                // spinner is already stopped.
                if (result.component2() != null || authors?.data == null) {
                    return@responseObject;
                }
                if (authors.data.isEmpty()) {
                    // After a page-1 clear, this redraws the empty list; for later pages it leaves
                    // the rows unchanged.
                    this.requireActivity().runOnUiThread { search_recycle_view.adapter?.notifyDataSetChanged(); }
                    return@responseObject;
                }
                this.requireActivity().runOnUiThread {
                    // Appending and notifying both run on the UI thread, so the list is not
                    // changed while RecyclerView reads it.
                    authorDatas.addAll(authors.data);
                    search_recycle_view.adapter?.notifyDataSetChanged();
                }

            }

    }

    /**
     * Opens SphereWebViewActivity with the given address in the "url" extra.
     */
    fun jump(url: String) {
        val intent = Intent(this.requireContext(), SphereWebViewActivity::class.java);
        intent.putExtra("url", url);
        Tools.jumpToOtherAcitvity(false, this.requireActivity(), intent);
    }

    override fun onDestroy() {
        super.onDestroy();
    }

    //==========================================

    //==========Reclycle view 适配器
    inner class MyAdapter(private val datas: ArrayList<AuthorItem>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        //点击的监听器
        var listener: ((Int) -> Unit)? = null
        //公开方法
        fun setMyListener(listener: ((Int) -> Unit)) {
            // Only one listener is kept; a later call replaces it.
            this.listener = listener
        }
        //adapter的方法

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MyViewHolder {
            //生成view
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.author_search_cell, parent, false);

            return MyViewHolder(view);
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            //赋值
            if (position > datas.size - 1) {
                // Ignores positions past the end of the list.
                return;
            }
            //主标题
            holder.mianTitle.setText(datas[position].nickname);
            //lable1
            holder.lable1.setText(datas[position].seecount?.let {
                // A null count passes null to setText, leaving the label empty; otherwise the
                // count is formatted by Tools.getTextReading.
                Tools.getTextReading(it)
            });
            holder.lable2.setText(datas[position].praisecount?.let {
                Tools.getTextReading(it)
            });
            //lable3
            holder.lable3.setText(datas[position].panonum?.let {
                Tools.getTextReading(it)
            })
            // Glide ties the avatar load to the activity's lifecycle.
            Glide.with(this@AuthorSearchFragment.requireActivity())
                .load(datas[position].avatar)
                .into(holder.image_view);

            //设置点击事件
            holder.content_view.setOnClickListener { view ->
                println("holder.view.setOnClickListener");
                // The handler captures the position from bind time and passes it to the fragment's
                // listener.
                listener?.invoke(position)
            }
        }

        override fun getItemCount(): Int {
            return datas.size;
        }

        //一个viewholder
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var mianTitle: TextView = view.findViewById(R.id.main_title)
            var lable1: TextView = view.findViewById(R.id.lable1)
            var lable2: TextView = view.findViewById(R.id.lable2)
            var lable3: TextView = view.findViewById(R.id.lable3)
            val image_view: ImageView = view.findViewById(R.id.image_view);
            /**
             * The card view, not the whole row, receives the tap.
             */
            val content_view: CardView = view.findViewById(R.id.cell_card)
        }
    }

    //==========================
    ///=== decoration
    //分割线
    inner class EvenItemDecoration() : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The first row gets a larger top gap, 8 units against 4, so the list does not start
            // flush with the top edge.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 8.getDp2px();
            } else {
                outRect.top = 4.getDp2px();
            }


            // Every row gets the same side insets of 8 units.
            outRect.left = 8.getDp2px();
            outRect.right = 8.getDp2px();
        }
    }

}
