/*
 * Shows a pager of panoramas fetched from the server ten at a time, with one shared GLPanorama
 * view moved into whichever page is selected. onCreateView builds the panorama, wires the
 * ViewPager2 to ViewPageAdapter over the shared datas list and starts loadData. The server's total
 * count, not the loaded size, decides how many pages exist. Selecting a page near the loaded end
 * calls loadMore, loads that page's background into the panorama's texture and reattaches the
 * panorama under that page's content. Button taps in a page reach the fragment as a command string
 * and a position; these open other activities, show the share dialog or post praise and collect
 * requests with the user token.
 */
package com.brilano.sphereviewapp.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.CreateNewProjectActivity
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.children
import com.brilano.sphereviewapp.Activity._new.dp2px
import com.brilano.sphereviewapp.Activity.search.NewStyleSearchActivity
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.SphereView.GLPanorama
import com.brilano.sphereviewapp.Tools
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class TestSphereViewFragment : BaseFragmet() {

    /**
     * One panorama entry from the list. Every field has a default, so Kotlin gives the class a
     * no-arg constructor and Gson leaves fields missing from the JSON at these defaults. tag_id
     * holds comma-separated tags, of which onBindViewHolder shows the first two.
     */
    data class PickPanoDataItem(var pano_name: String = "",
                                var user_nickname: String = "",
                                var user_avatar: String = "",
                                var tag_id: String = "",
                                var seecount: Int = 0,
                                var pano_id: Int? = null,
                                var addtime: String = "",
                                var full_background_image_url:String="") {

        /**
         * Parses a JSON body into one item, using a new Gson instance on each call.
         */
        class Deserializer : ResponseDeserializable<PickPanoDataItem> {
            override fun deserialize(content: String): PickPanoDataItem = Gson().fromJson(content, PickPanoDataItem::class.java)
        }
    }


    /**
     * count is the server's total number of matching panoramas and becomes the pager's item count,
     * while list holds only the entries of the requested page.
     */
    data class PickPanoData(var count: Int = 0,
                            var list: ArrayList<PickPanoDataItem> = ArrayList()) {
        class Deserializer : ResponseDeserializable<PickPanoData> {
            override fun deserialize(content: String): PickPanoData = Gson().fromJson(content, PickPanoData::class.java)
        }
    }

    /**
     * Envelope of the search response; loadData checks only the transport error and data, and
     * reads neither code nor msg.
     */
    data class PickPano(var code: Int = 0,
                        var msg: String = "",
                        var data: PickPanoData? = null) {
        class Deserializer : ResponseDeserializable<PickPano> {
            override fun deserialize(content: String): PickPano = Gson().fromJson(content, PickPano::class.java)
        }
    }

    /**
     * Reply to praise and collect posts. Only code is read, and code 100 is what triggers their
     * success toast.
     */
    data class SimpleData( var code: Int = 0) {
        class Deserializer : ResponseDeserializable<SimpleData> {
            override fun deserialize(content: String): SimpleData? = Gson().fromJson(content, SimpleData::class.java)
        }
    }

    /**
     * Pager adapter over the same ArrayList the fragment keeps in datas, so items that loadData
     * appends show up here without copying. Its size comes from itemNumOfSection, not from the
     * list. Button taps leave through listener as a command name plus the bound position.
     */
    inner class ViewPageAdapter(data:ArrayList<PickPanoDataItem>) : RecyclerView.Adapter<ViewPageAdapter.MyViewHolder>() {

        /**
         * Same list object as the fragment's datas, passed in by onCreateView; the bind code reads
         * it through both names.
         */
        private var _data = data
        /**
         * Last item view bound, whichever position that was; getitemView hands it out.
         */
        private  var _view:View?=null
        /**
         * Page count shown by the pager. It stays 0 until loadData passes the server total through
         * itemNumOfSection; for example, a count of 57 with 10 items loaded still yields 57 pages.
         */
        private var itemCount=0

        fun itemNumOfSection(count:Int=0){
            itemCount=count
        }

        fun getitemView():View?{
            return _view
        }

        override fun getItemCount(): Int {
            return itemCount
        }

        /**
         * Invoked with play, praise, like, share, search or create and the bound position; while
         * it is null, taps do nothing.
         */
        var listener:((String,Int)->Unit)?=null

        fun setMyListener(listener:(String,Int)->Unit){
            this.listener = listener
        }

        /**
         * Holds the child views of one sphere_view_item page; content_view is the ConstraintLayout
         * that the panorama is later inserted into.
         */
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var title = view.findViewById<TextView>(R.id.title)
            var tag_1 = view.findViewById<TextView>(R.id.tag_1)
            var tag_2 = view.findViewById<TextView>(R.id.tag_2)
            var search_btn = view.findViewById<Button>(R.id.search_btn2)
            var play_btn = view.findViewById<Button>(R.id.play_btn)
            var praise_btn = view.findViewById<Button>(R.id.praise_btn)
            var like_btn = view.findViewById<Button>(R.id.like_btn)
            var share_btn = view.findViewById<Button>(R.id.share_btn3)
            var author_image = view.findViewById<ImageView>(R.id.author_image)
            var author_name = view.findViewById<TextView>(R.id.author_name)
            var author_info = view.findViewById<TextView>(R.id.author_info)
            var create_new_btn = view.findViewById<Button>(R.id.create_new_btn)
            var imageview = view.findViewById<ImageView>(R.id.imageView)
            val content_view = view.findViewById<ConstraintLayout>(R.id.content_view)
        }

        /**
         * Positions the title, fills texts and tags for a loaded position, wires the buttons and
         * prefetches the background bitmap.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            val content_view = holder.content_view
            val set = ConstraintSet()

            // ConstraintSet.clone needs every child of the ConstraintLayout to have an id, so
            // children without one get a generated id first.
            for (view in content_view.children){
                if (view.id == View.NO_ID) {
                    view.id = View.generateViewId()
                }
            }

            // The title's top margin is the value from getNativeBarHeight() plus 4dp converted to
            // pixels, and it is applied again on every bind.
            set.clone(content_view)
            // 代码设置view的位置
            // 重新连接title的顶部约束
            set.connect(holder.title.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,getNativeBarHeight() +  4.dp2px)
            // 应用到原始的viewgroup中
            set.applyTo(content_view)

            // The tag is the position as a string. onPageSelected and the praise and like handlers
            // find the page again with findViewWithTag, and because holders are reused, the tag
            // always reflects the latest bind.
            holder.itemView.let {
                _view = it
                it.tag = position.toString()
            }

            // The item count comes from the server total, not from the loaded list. Positions past
            // the loaded items keep their layout but show no old item's texts, and their item
            // buttons do nothing.
            if (position>datas.size-1){
                holder.title.text = ""
                holder.author_name.text = ""
                holder.author_info.text = ""
                holder.tag_1.visibility = View.INVISIBLE
                holder.tag_2.visibility = View.INVISIBLE
                Glide.with(getContext()!!).clear(holder.author_image)
                // The search and create listeners are left as they are; the fragment handles those
                // two commands without reading datas.
                listOf(holder.play_btn, holder.praise_btn, holder.like_btn, holder.share_btn).forEach { it.setOnClickListener(null) }
                return
            }
            holder.title.text = _data[position].pano_name
            holder.author_name.text = _data[position].user_nickname
            holder.author_info.text = "阅读数："+_data[position].seecount.toString()
            Glide.with(getContext()!!).load(_data[position].user_avatar).into(holder.author_image)

            // split always yields at least one element, so an empty tag_id gives [""] and the
            // one-tag branch shows tag_1 with empty text. "a,b,c" shows a and b and drops c.
            var list = _data[position].tag_id.split(",")

            // Both tags are made visible first, so a holder that was hidden by the unloaded branch
            // or by a one-tag item shows them again.
            holder.tag_1.visibility = View.VISIBLE
            holder.tag_2.visibility = View.VISIBLE

            if (list.size>=2){
                holder.tag_1.text = list[0]
                holder.tag_2.text = list[1]
                holder.tag_1.visibility = View.VISIBLE
                holder.tag_2.visibility = View.VISIBLE
            }else if(list.size==1) {
                holder.tag_1.text = list.first()
                holder.tag_1.visibility = View.VISIBLE
                holder.tag_2.visibility = View.INVISIBLE
            }

            // 播放按钮
            holder.play_btn.setOnClickListener {
                listener?.invoke("play", position)
            }
            // 点击点赞
            holder.praise_btn.setOnClickListener {
                listener?.invoke("praise", position)
            }

            holder.like_btn.setOnClickListener {
                listener?.invoke("like", position)
            }
            // 设置分享界面
            holder.share_btn.setOnClickListener {
                listener?.invoke("share", position)
            }
            // 搜索按钮
            holder.search_btn.setOnClickListener {
                listener?.invoke("search", position)
            }
            // 新建按钮
            holder.create_new_btn.setOnClickListener {
                listener?.invoke("create", position)
            }

            // Fetches this page's background bitmap ahead of selection and only logs its size
            // here. onPageSelected issues the same asBitmap request for the position and puts the
            // result on the panorama.
            Glide.with(getContext()!!).asBitmap().load(datas[position].full_background_image_url).listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    println(" -->w ${resource?.width} h ${resource?.height} d ${resource?.byteCount}")
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    return false
                }
            }).preload()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val item_view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.sphere_view_item, parent, false)
            return MyViewHolder(item_view)
        }


    }


    /**
     * Loaded items in server order, cleared only when page 1 is requested and appended to on each
     * later page; the adapter reads the same list.
     */
    private var datas = ArrayList<PickPanoDataItem>()
    private lateinit var viewPage:androidx.viewpager2.widget.ViewPager2
    /**
     * On each page change it may request the next server page, then moves the single panorama view
     * onto the selected page with that page's background as its texture.
     */
    private var pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            // Prefetch threshold: with 10 items loaded, selecting position 5 or later (5 >= 10 -
            // 5) asks for the next page. isLoadingMore is set false here and back to true only in
            // loadData's response callback, so this path starts one request at a time.
            if (position >= datas.size - 5) {
                if (isLoadingMore) {
                    isLoadingMore = !isLoadingMore
                    loadMore()
                }
            }

            println("onPageSelected"+position)

            currentInedexPath = position

            // 将全景视图从当前的父布局中移除
            val parentLayout = panorama?.parent as androidx.constraintlayout.widget.ConstraintLayout?
            if (parentLayout != null) {
                parentLayout.removeView(panorama)
            }
            // A page past the loaded items has no background yet: Glide gets no model and loads nothing.
            Glide.with(getContext()!!).asBitmap().load(datas.getOrNull(position)?.full_background_image_url)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            println(" 2-->w ${resource?.width} h ${resource?.height} d ${resource?.byteCount}")
                            if (resource!=null){
                                // The panorama receives an immutable copy (isMutable false) rather
                                // than the Bitmap object that Glide delivered.
                                val copy = resource.copy(resource.config, false)
                                panorama?.loadImageTexture(copy)
                            }
                            return false
                        }

                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    }).preload()

            // Finds the page's view by the tag that onBindViewHolder set. If that page is not
            // bound yet, both lookups give null and the panorama stays detached until the next
            // selection.
            val view  = viewPage.findViewWithTag<View>(position.toString())
            val contentView = view?.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.content_view)

            // Index 0 puts the panorama first in drawing order, so the title, tags and buttons are
            // drawn on top of it.
            contentView?.addView(panorama,0)
        }
    }
    /**
     * Last server page requested. It starts at 1 for the call from onCreateView; loadMore raises
     * it, and a failed load sets it back.
     */
    var currentpage =1

    /**
     * One GLPanorama for the whole fragment, moved between pages rather than created for each
     * page.
     */
    var panorama : GLPanorama? = null
    /**
     * Total from the last successful response, handed to the adapter as its item count.
     */
    private var pickItemCount=0
    /**
     * True when onPageSelected may start loadMore. Each loadData response resets it to true,
     * whether or not the request succeeded.
     */
    private var isLoadingMore = true
    /**
     * Position of the selected page, written by onPageSelected.
     */
    private var currentInedexPath = 0
    lateinit var _view:View
    /**
     * Builds the panorama with the gltexture drawable as its first texture, attaches the callback
     * and adapter, starts the page 1 load, then installs the command listener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _view = inflater.inflate(R.layout.test_sphere_view_fragment2, container, false)


        panorama = GLPanorama(this.activity!!)
         var bitmap = BitmapFactory.decodeResource(resources, R.drawable.gltexture)
        panorama?.setGLPanorama(bitmap)

        viewPage = _view.findViewById(R.id.vp)

        viewPage.registerOnPageChangeCallback(pageChangeCallback)

        viewPage.adapter = ViewPageAdapter(datas)

        loadData()
        (viewPage.adapter as ViewPageAdapter).setMyListener { cmd, i ->
                println("$cmd $i")
                // play, share and the bound checks in praise and collect index datas[i]. The
                // adapter installs these listeners only on loaded positions and removes them from
                // positions past the loaded list.
                when (cmd) {
                    "play" -> {
                        val intent = Intent(this.context, SphereWebViewActivity::class.java)
                        // The web activity receives Constraint.panoUrl followed by the item's
                        // pano_id as its url extra.
                        intent.putExtra("url", Constraint.panoUrl + datas[i].pano_id)
                        Tools.jumpToOtherAcitvity(false, this.requireActivity(), intent)
                    }
                    "praise" -> {
                        // 将点赞按钮的文字颜色变成红色，且在后台发送点赞请求
                        val view  = viewPage.findViewWithTag<View>(i.toString())!!
                        // The button text and its compound drawables turn #ff2d55 right away,
                        // before praise checks the login token or the server replies.
                        val button = view.findViewById<Button>(R.id.praise_btn)
                        button?.setTextColor(Color.parseColor("#ff2d55"))
                        button!!.compoundDrawablesRelative.forEach {
                            it?.setColorFilter(Color.parseColor("#ff2d55"),PorterDuff.Mode.SRC_ATOP)
                        }

                        praise(i)
                    }
                    "like" -> {
                        // Same recoloring as praise, but the request goes to the collect endpoint
                        // through collect.
                        val view  = viewPage.findViewWithTag<View>(i.toString())!!
                        val button = view.findViewById<Button>(R.id.like_btn)
                        button?.setTextColor(Color.parseColor("#ff2d55"))
                        button!!.compoundDrawablesRelative.forEach {
                            it?.setColorFilter(Color.parseColor("#ff2d55"),PorterDuff.Mode.SRC_ATOP)
                        }

                        collect(i)
                    }
                    "share" -> {
                        // Sharing goes through MainActivity, which receives the title and the pano
                        // URL and shows its own dialog.
                        val mainactivity = this.activity as MainActivity

                        mainactivity.alertViewShow()
                        mainactivity.setShareWechatTitle(datas[i].pano_name)
                        mainactivity.setShareWechatUrl(Constraint.panoUrl + datas[i].pano_id)
                    }
                    "search" -> {
                        val intent = Intent(this.getContext(),NewStyleSearchActivity::class.java)
                        Tools.jumpToOtherAcitvity(false,this.requireActivity(),intent)
                    }

                    "create" -> {
                        // activity is checked first because requireContext and requireActivity
                        // throw when the fragment is not attached.
                        if (activity!=null){
                            val intent = Intent(this.requireContext(),CreateNewProjectActivity::class.java)
                            Tools.startActivityForResult(false,this.requireActivity(),intent)
                        }
                    }
                    else -> {
                    }
                }
        }

        return _view
    }


    /**
     * Posts a praise for datas[i], passing the user's token as a query parameter. It needs a
     * non-empty token and a loaded index. Only a reply with code 100 produces a toast; errors and
     * other codes end without any message.
     */
    private fun praise(i: Int) {

        if (getTOKEN().isNullOrEmpty()) {
            Toast.makeText(this.requireContext(),"请在个人中心登陆",Toast.LENGTH_LONG).show()
            return
        }

        // A position past the loaded list, for example i = 12 with 10 items, returns here before
        // datas is indexed.
        if (i>datas.size-1){
            return
        }
        println("-->praise")
        val url =Constraint.serverUrl + "/api/user/panopraises/"+datas[i].pano_id+"?ispraise=true&token="+getTOKEN()!!

        Fuel.post(url)
                .responseObject(SimpleData.Deserializer()) { _, _, result ->

                    val (data, error) = result

                    if (error == null && data!=null) {
                        println(data)
                        if (data.code==100){
                            // The toast is posted to the UI thread through the activity; if the
                            // fragment has no activity by then, nothing is shown.
                            this.activity?.runOnUiThread {
                                Toast.makeText(this.requireActivity(),"已经点赞",Toast.LENGTH_LONG).show()
                            }
                        }
                    }


                }
    }

    /**
     * Follows the same flow as praise, against the panocollects endpoint with iscollect=true; code
     * 100 shows the collected toast.
     */
    private fun collect(i:Int){
        if (getTOKEN().isNullOrEmpty()) {
            Toast.makeText(this.requireContext(),"请在个人中心登陆",Toast.LENGTH_LONG).show()
            return
        }

        if (i>datas.size-1){
            return
        }

        val url =Constraint.serverUrl + "/api/user/panocollects/"+datas[i].pano_id+"?iscollect=true&token="+getTOKEN()!!


        Fuel.post(url)
                .responseObject(SimpleData.Deserializer()) { _, _, result ->

                    val (data, error) = result

                    if (error == null && data!=null) {

                        if (data.code==100){
                            this.activity?.runOnUiThread {
                                Toast.makeText(this.requireActivity(),"已经收藏",Toast.LENGTH_LONG).show()
                            }
                        }
                    }


                }

    }


    /**
     * Sends a web-page link to a WeChat chat through the Open SDK. The app id is registered with
     * WeChat on every call, before the installed check.
     */
    private fun shareWebToWX(url: String,title:String,description:String) {
        val wx_api: IWXAPI = WXAPIFactory.createWXAPI(this.context, Constraint.WX_ID, true)
        wx_api.registerApp(Constraint.WX_ID)
        if (!wx_api.isWXAppInstalled) {
            Toast.makeText(this.requireActivity(), "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG).show()
            return
        }

        val webpage: WXWebpageObject = WXWebpageObject()
        webpage.webpageUrl = url

        val msg: WXMediaMessage = WXMediaMessage(webpage)                 // 使用WXMediaMessage包装分享数据
        msg.title = title               // 分享信息的标题
        msg.description = description     // 分享信息的描述
        msg.setThumbImage(null)                // 分享时的缩略图
        val request: SendMessageToWX.Req = SendMessageToWX.Req()  // 分享请求
        request.transaction = System.currentTimeMillis().toString()     // 一个唯一的标识请求事务的字符串
        request.message = msg                                   // 刚才构造的消息包装对象
        request.scene = SendMessageToWX.Req.WXSceneSession      // 设置分享给好友，还是分享到朋友圈
        wx_api.sendReq(request)                                 // 执行分享触发微信的分享界面
    }

    /**
     * The page number moves ahead before the request is sent; a failed page moves it back, so the
     * next prefetch asks for that page again.
     */
    fun loadMore(){
        currentpage+=1

        loadData(currentpage)
    }


    /**
     * Requests one page of ten picked panoramas (ispicking=1) as form parameters. Page 1 empties
     * datas before sending, so a reload starts over, and later pages append. On success the
     * adapter's item count becomes the server total and the pager redraws.
     */
    private fun loadData(page:Int=1){
        println(" loadData$page ")
        if (page==1){
            datas.clear()
        }


        val params = listOf("pageIndex" to page,"pageSize" to 10, "ispicking" to 1)


        val url =Constraint.serverUrl + "/api/frontpano/searchpano"
        Fuel.post(url, params)
                .responseObject(PickPano.Deserializer()) { request, response, result ->

                    isLoadingMore = true
                    val (data, error) = result
                    if (error == null && data?.data != null) {
                        pickItemCount = data.data?.count ?:0
                        // An empty page returns before anything is added or the count reaches the
                        // adapter, although pickItemCount has already taken the new total.
                        if (data.data?.list?.isEmpty() == true) {
                            return@responseObject
                        }
                        // 每一个页面加载10张图片
                        datas.addAll(data.data!!.list )
                        // The count and notifyDataSetChanged are applied on the UI thread. The
                        // full refresh rebinds the visible pages, which also sets their position
                        // tags again.
                        this.activity?.runOnUiThread {
                            (viewPage.adapter as  ViewPageAdapter).itemNumOfSection(pickItemCount)
                            viewPage.adapter?.notifyDataSetChanged()
                        }

                    } else {
                        currentpage = page - 1
                    }


                }
    }



    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
