/*
 * Shows a two-column grid of text items in a RecyclerView, with a header and a footer view added
 * through HeaderViewAdapter and spacing from EvenItemDecoration. MyAdapter holds the same list
 * object as datas, so loadMore only appends to datas and then tells the wrapping adapter to
 * refresh on the UI thread. onStart wires a button that shares a web page to a WeChat chat through
 * the open SDK, using this fragment's own app id.
 */
package com.brilano.sphereviewapp.fragment

import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.headerviewadapter.adapter.HeaderViewAdapter
import com.donkingliang.headerviewadapter.layoutmanager.HeaderViewGridLayoutManager
import com.brilano.sphereviewapp.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.Timer
import java.util.TimerTask

class HomeFragment : Fragment() {

    companion object {

        /**
         * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28px.
         */
        fun dp2px(dpValue: Float): Int {
            return (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
        }
    }

    var _view: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private var viewManager: RecyclerView.LayoutManager? = null
    /**
     * This same list instance is handed to MyAdapter, so any change here shows only after a notify
     * call on the adapter.
     */
    var datas: ArrayList<String> = ArrayList()
    var isLoadingMore: Boolean = true
    /**
     * Passed to both createWXAPI and registerApp; it is separate from Constraint.WX_ID.
     */
    private var WX_ID = "YOUR_HOME_WX_APP_ID"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.home_fragment, container, false)

        // Sixteen initial items, textview0 to textview15, also when the view is made again.
        datas.clear()
        for (i in 0..15) {
            datas.add("textview$i")
        }
        // Initial RecyclerView
        viewManager = GridLayoutManager(this.context, 2)
        viewAdapter = MyAdapter(datas)

        // Wraps the item adapter so that the header and footer rows are served around the item
        // rows; the RecyclerView is given this wrapper, not viewAdapter.
        val headerViewAdapter = HeaderViewAdapter(viewAdapter)
        val headerView =
            LayoutInflater.from(this.context!!).inflate(R.layout.recycle_view_header_view, null, false);
        val footerView =
            LayoutInflater.from(this.context!!)
                .inflate(R.layout.recycle_view_footer_view, null, false)
        headerViewAdapter.addHeaderView(headerView)
        headerViewAdapter.addFooterView(footerView)
        // Two columns, built with the wrapping adapter, which the library uses to lay out the
        // header and footer rows.
        val layoutManager =
            HeaderViewGridLayoutManager(this.context!!, 2, headerViewAdapter)

        recyclerView = this._view!!.findViewById<RecyclerView>(R.id.user_works_recyclerview)
            .apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)
                this.layoutManager = layoutManager
                // specify an viewAdapter
                this.adapter = headerViewAdapter
                // The column count of 2 passed here must match the span count of layoutManager, or
                // the spacing math puts gaps on the wrong sides.
                addItemDecoration(EvenItemDecoration(dp2px(10f), 2))
            }
        val task = object: TimerTask() {

            override fun run() {

                for (i in 0..10) {
                    datas.add("textview$i")
                }
                //此处更新UI
                this@HomeFragment.activity?.runOnUiThread {
                    recyclerView.adapter?.notifyDataSetChanged()
                }

            }
        }
        var timer = Timer()


        return this._view
    }

    /**
     * Appends 11 items (textview0 to textview10), so the list grows from 16 to 27 after one call;
     * if the fragment has no activity, the items are still added but no refresh is posted.
     */
    fun loadMore() {

        for (i in 0..10) {
            datas.add("textview$i")
        }
        //此处更新UI
        this@HomeFragment.activity?.runOnUiThread {
            // Calls notifyDataSetChanged on the wrapping adapter, which rebinds the header, the
            // items and the footer.
            recyclerView.adapter?.notifyDataSetChanged()
        }
        isLoadingMore = true
    }


    /**
     * Shows one string per row in the title TextView of project_item_layout.
     */
    inner class MyAdapter(private val myDataset: ArrayList<String>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var textview = view.findViewById<TextView>(R.id.title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_item_layout, parent, false)
            return MyViewHolder(view)
        }


        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.textview.text = myDataset[position]


        }


        override fun getItemCount() = myDataset.size
    }

    /**
     * Builds a plain text message and sends it to a WeChat chat session, without first checking
     * whether WeChat is installed.
     */
    private fun shareToWX() {
        var api: IWXAPI = WXAPIFactory.createWXAPI(this.context, WX_ID, true)
        api.registerApp(WX_ID)// 将应用的appid注册到微信
//创建一个TextObject对象
// 用于封装待发送的文本数据
        val wxTextObject: WXTextObject? = WXTextObject()
        wxTextObject?.text = "测试微信分享"
        val wxMediaMessage: WXMediaMessage? = WXMediaMessage()
//设置WXMediaMessage对象的mediaObject为WXTextObject
        wxMediaMessage?.mediaObject = wxTextObject!!
//设置WXMediaMessage的description为消息描述
        wxMediaMessage?.description =  "测试微信分享"

//构建一个Req
        val req = SendMessageToWX.Req()

        // Uses the current time in milliseconds as the request id, so two requests made in the
        // same millisecond would share an id.
        req.transaction = System.currentTimeMillis().toString()
//设置WXMediaMessage对象
        req.message = wxMediaMessage
        req.scene = SendMessageToWX.Req.WXSceneSession
// 调用api接口，发送数据到微信
        api.sendReq(req!!)
    }


    /**
     * Registers the app id, stops with a toast when WeChat is not installed, and otherwise sends a
     * web page link with a title and a description to a chat session.
     */
    private fun shareWebToWX() {
        val api: IWXAPI =
            WXAPIFactory.createWXAPI(context, WX_ID, true)
        api.registerApp(WX_ID)
        if (!api.isWXAppInstalled) {
            // 微信未安装时的处理情况
            Toast.makeText(this.context!!, "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG).show()
            return
        }
        val webpage = WXWebpageObject()
        webpage.webpageUrl = "https://baidu.com"
        val msg = WXMediaMessage(webpage)
        msg.title = "分享网页测试-baidu"
        msg.description = "安卓微信测试分享一个网页"
        // 在这个地方也可以设置缩略图
        msg.setThumbImage(null)
        val req = SendMessageToWX.Req()
// 用当前时间唯一标识这个请求
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession // 分享到对话
        api.sendReq(req)
    }


    /**
     * Splits the horizontal spacing so that the outer edges and the gap between the two columns
     * are all equal. With space 28 and column 2: spacePerItem = 3*28/2 = 42. An odd adapter
     * position gives pos 0, so left 28 and right 42-28 = 14. An even position gives pos 1, so left
     * 56-42 = 14 and right 84-56 = 28. Each outer edge is 28, and the middle gap is 14+14 = 28.
     * The position comes from the wrapping adapter, whose positions include the header row.
     */
    inner  class  EvenItemDecoration(private val space: Int, private val column: Int) : RecyclerView.ItemDecoration() {

        // space 每个item的间距
        //column 表示列数
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val childAdapterPosition = parent.getChildAdapterPosition(view)
            val spacePerItem = (column + 1) * space / column  //每个item分摊后的宽度
            val pos = (childAdapterPosition + 1) % column  //索引
            //根据索引对每列左右的间距进行调整
            outRect.left = space * (pos + 1) - spacePerItem * pos
            outRect.right = spacePerItem * (pos + 1) - space * (pos + 1)
            // Every row, including the header and footer rows, gets the same top gap.
            outRect.top = space
        }


    }


    override fun onStart() {
        super.onStart()

        // view!! works here because onStart runs after onCreateView has returned the view; each
        // start sets a new listener, which replaces the old one.
        val button = view!!.findViewById<Button>(R.id.button)

        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                println("start share WX")
                shareWebToWX()
            }
        })
    }
    override fun onPause() {
        super.onPause()


    }
    override fun onDestroy() {
        super.onDestroy()
    }


}
