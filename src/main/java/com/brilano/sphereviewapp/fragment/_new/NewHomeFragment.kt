/*
 * Shows a swipeable pager of picked panoramas that are fetched page by page from the server, and
 * keeps one shared GLPanorama view attached to whichever page is selected. Each selection moves
 * that view into the page's content_view and feeds it the page's background bitmap as its texture.
 * Buttons on each page report a command string and a position to one listener, which opens
 * activities, starts praise or collect requests, or hands sharing to MainActivity. The adapter's
 * item count comes from the server's total count rather than from the loaded list, so pages past
 * the loaded items exist but show blank until more data arrives. The loaded list is a single
 * ArrayList that the fragment fills and the adapter reads.
 */
package com.brilano.sphereviewapp.fragment._new

import android.content.Context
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
import com.brilano.sphereviewapp.Activity.SearchActivity
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.Activity.search.NewStyleSearchActivity
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.SphereView.GLPanorama
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint

class NewHomeFragment : BaseFragmet(){

    private lateinit var _view: View
    /**
     * Set to the selected position on every page change; nothing else shown reads it.
     */
    private var currentInedexPath = 0
    /**
     * One GL view for the whole pager, created in onCreateView and moved into each newly selected
     * page rather than created per page.
     */
    var panorama: GLPanorama? = null
    /**
     * Total item count reported by the server, which becomes the adapter's item count.
     */
    var pickItemCount = 0
    private lateinit var viewPage :ViewPager2

    /**
     * Last page index requested, starting at 1 to match loadData's default.
     */
    var currentpage = 1

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback(){
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // isLoadingMore is true when no paging request is pending: it is flipped to false just
            // before loadMore and set back to true when a response arrives. With 10 items loaded,
            // selecting position 5 or later requests page 2.
            if(position >= (datas.size-5) && isLoadingMore)
            {
                isLoadingMore=!isLoadingMore
                loadMore()
            }
            println("onPageSelected"+position)
            currentInedexPath=position
            (panorama?.parent as ConstraintLayout?)?.removeView(panorama)
            // A page past the loaded items has no background yet: Glide gets no model and loads nothing.
            Glide.with(context!!).asBitmap().load(datas.getOrNull(position)?.full_background_image_url).listener(object : RequestListener<Bitmap>{
                // Returning false in both callbacks lets Glide carry on with its normal handling.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    println(" 2-->w ${resource?.width} h ${resource?.height} d ${resource?.byteCount}")
                    // The panorama gets a separate immutable copy rather than the bitmap instance
                    // Glide manages.
                    if (resource!=null)
                    {
                        var copy = resource?.copy(resource?.config,false)
                        panorama?.loadImageTexture(copy)
                    }
                    return false
                }
            }).preload()

            //全景图播放
            (viewPage.adapter as ViewPageAdapter).let {
                // Pages are found by the position tag set in onBindViewHolder; if that page is not
                // bound yet, the view is null and the panorama stays detached. Index 0 places it
                // beneath the page's other children.
                val view :View?= viewPage.findViewWithTag(position.toString())
                val content_view = view?.findViewById<ConstraintLayout?>(R.id.content_view)
                content_view?.addView(panorama,0)
            }

        }
    }


    /**
     * The same list instance is handed to ViewPageAdapter, so items appended here are what the
     * adapter binds.
     */
    private var datas = ArrayList<PickPanoDataItem>()
    /**
     * True while no paging request is pending; cleared before loadMore and reset in every loadData
     * response.
     */
    var isLoadingMore = true

    /**
     * Builds the panorama with a placeholder texture, wires the pager callback and adapter, starts
     * loading page 1, and then installs the command listener that the adapter's buttons call.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _view = inflater.inflate(R.layout.new_home_fragment, container, false)
        panorama = GLPanorama(activity as Context)

        // Bundled texture shown by the panorama until a page background is loaded.
        var bitmap = BitmapFactory.decodeResource(resources, R.drawable.gltexture)
        panorama?.setGLPanorama(bitmap)

        viewPage = _view.findViewById(R.id.view_page)
        viewPage.registerOnPageChangeCallback(pageChangeCallback)

        val adapter = ViewPageAdapter(datas)
        viewPage.adapter = adapter

        loadData()

        // position is the adapter position of the pressed page and indexes datas directly.
        adapter.setMyListener { cmd: String, position: Int ->
            println("$cmd $position")
            when(cmd) {
                "play" -> {
                    val intent = Intent(context,SphereWebViewActivity::class.java)
                    intent.putExtra("url", Constraint.panoUrl+datas[position].pano_id)
                    Tools.jumpToOtherAcitvity(false, activity!!, intent)
                }
                "praise" -> {
                    // The button is tinted right away, before the request's result is known.
                    val view = viewPage.findViewWithTag<View>("$position")

                    val praise_btn = view?.findViewById<Button>(R.id.praise_btn)
                    praise_btn?.setTextColor(Color.parseColor("#ff2d55"))

                    val drawables = view!!.findViewById<Button>(R.id.praise_btn).compoundDrawablesRelative
                    drawables.forEach { drawable -> drawable?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP) }

                    praise(position)
                }
                "like" -> {
                    val view = viewPage.findViewWithTag<View>("$position")

                    val like_btn = view?.findViewById<Button>(R.id.like_btn)
                    like_btn?.setTextColor(Color.parseColor("#ff2d55"))

                    val drawables = view!!.findViewById<Button>(R.id.like_btn).compoundDrawablesRelative
                    drawables.forEach { drawable -> drawable?.setColorFilter(Color.parseColor("#ff2d55"), PorterDuff.Mode.SRC_ATOP) }

                    collect(position)
                }
                "share" -> {
                    // Sharing is delegated to MainActivity, which shows its own dialog; the title
                    // and URL come from the pressed item.
                    val mainAct = activity as MainActivity
                    mainAct.alertViewShow()
                    mainAct.setShareWechatTitle(datas[position].pano_name)
                    mainAct.setShareWechatUrl(Constraint.panoUrl+datas[position].pano_id)
                }
                "search" -> {
                    val intent = Intent(context,SearchActivity::class.java)
                    Tools.jumpToOtherAcitvity(false,activity!!,intent)
                }
                "search2" -> {
                    val intent = Intent(context,NewStyleSearchActivity::class.java)
                    Tools.jumpToOtherAcitvity(false,activity!!,intent)
                }
                "create" -> {
                    val intent = Intent(context,CreateNewProjectActivity::class.java)
                    // Unlike the other commands, creation goes through
                    // Tools.startActivityForResult.
                    Tools.startActivityForResult(false,activity!!,intent)
                }
            }
        }

        return _view
    }


    /**
     * Builds a WeChat web-page message with the given URL, title and description and sends it to a
     * chat session.
     */
    private fun shareWebToWX(url : String , title: String , description: String ){
        val api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(context, Constraint.WX_ID, true)
        api.registerApp(Constraint.WX_ID)
        // Without WeChat installed, a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled) {
            Toast.makeText(context!!, "没有检测到微信或者微信版本过低", Toast.LENGTH_LONG).show()
            return
        }
        var webpage = com.tencent.mm.opensdk.modelmsg.WXWebpageObject()

        webpage.webpageUrl = url;
        var msg =com.tencent.mm.opensdk.modelmsg.WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.setThumbImage(null);

        var req = com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req()
        // Current time in milliseconds serves as the request's transaction id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg;
        req.scene = com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Needs a non-null, non-empty token and a loaded item; otherwise it shows a login toast or
     * does nothing. The token goes in the query string with ispraise=true.
     */
    private fun praise(position: Int){

        if (getToken()==null){
            Toast.makeText(getContext()!!, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }
        if (getToken()!!.isEmpty()){
            Toast.makeText(getContext()!!, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        // Guards pages past the loaded items: with 10 items loaded, position 10 returns here.
        if (position > datas.size-1) {
            return
        }
        println("-->praise")
        Fuel.post(Constraint.serverUrl+"/api/user/panopraises/${datas[position].pano_id}?ispraise=true&token=${getToken()}").responseObject(SimpleData.Deserializer()){ request, response, result ->
                          //这里不会执行在主线程,所以使用runOnUiThread
                          val (praised, error) = result
                          if (praised != null && error == null) {
                              println(praised)
                              // Only code 100 gives feedback; any other code, a null body or an
                              // error is silently ignored.
                              if (praised.code==100) {
                                  activity?.runOnUiThread {
                                      Toast.makeText(context!!, "已经点赞", Toast.LENGTH_LONG).show()
                                  }
                              }
                          }
                      }
    }

    /**
     * Same checks and flow as praise, against the collects endpoint with iscollect=true.
     */
    private fun collect(position: Int){

        if (getToken()==null){
            Toast.makeText(getContext()!!, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }
        if (getToken()!!.isEmpty()){
            Toast.makeText(getContext()!!, "请在个人中心登陆", Toast.LENGTH_LONG).show()
            return
        }

        if (position > datas.size-1) {
            return
        }
        val url = Constraint.serverUrl+"/api/user/panocollects/"+datas[position].pano_id+"?iscollect=true&"+"token="+getToken()
        Fuel.post(url).responseObject(SimpleData.Deserializer()){ request, response, result ->
            val (collected, error) = result
            if (collected != null && error == null) {
                if (collected.code == 100) {
                    activity?.runOnUiThread {
                        Toast.makeText(context!!, "已经收藏", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Advances the page counter before requesting, so each call fetches the next page; a failed
     * page moves it back, so the next call asks for that page again.
     */
    fun loadMore(){
        currentpage++
        loadData(currentpage)
    }

    /**
     * Page 1 clears the list before the request is sent; any other page appends to it. Each
     * request asks for 10 picked items of the given page as form parameters.
     */
    private fun loadData(page :Int =1){
        println(" loadData"+page+" ")
        if (page==1){
            datas.clear()
        }
        val params = listOf("pageIndex" to page, "pageSize" to 10, "ispicking" to 1)
        Fuel.post(Constraint.serverUrl+"/api/frontpano/searchpano", params).responseObject(PickPano.Deserializer()) { request, response, result ->
            isLoadingMore=true
            val (pickPano, error) = result
            if (pickPano?.data != null && error == null) {

                pickItemCount = pickPano.data?.count ?: 0
                //判断是否还有数据
                if (pickPano.data !=null ) {
                    // An empty page leaves datas and the adapter untouched, and currentpage keeps
                    // its advanced value.
                    val items = pickPano.data?.list?.isEmpty()
                    if (items!!) {
                        return@responseObject
                    }
                }
                //不然加入列表
                datas.addAll(pickPano.data!!.list)
                // Adapter changes run on the UI thread: the item count becomes the server total,
                // then the pager is redrawn.
                activity?.runOnUiThread {
                    val adapter = (viewPage.adapter as ViewPageAdapter)
                    adapter.itemNumOfSection(pickItemCount)
                    viewPage.adapter?.notifyDataSetChanged()
                }
            } else {
                // On failure the counter goes back one page: if page 3 fails, currentpage becomes
                // 2, so the next loadMore asks for 3 again. A failed page 1 sets it to 0.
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

    /**
     * Item count is set from outside through itemNumOfSection instead of following the list size,
     * so positions can run past the loaded data.
     */
    inner class ViewPageAdapter(data: ArrayList<PickPanoDataItem>) : RecyclerView.Adapter<ViewPageAdapter.MyViewHolder>(){

        /**
         * Item view of the most recently bound holder, returned by getitemView.
         */
        private var _view : View? = null
        /**
         * Zero until the first successful load, so the pager starts empty.
         */
        private var itemCount: Int = 0

        var listener : ((cmd: String, selectPosition: Int) -> Unit)? = null

        private var _data : ArrayList<PickPanoDataItem> = arrayListOf()

        init {
            this._data = data
        }

        fun itemNumOfSection(count: Int = 0){
            itemCount = count
        }

        fun getitemView(): View? {
            return _view
        }

        override fun getItemCount(): Int {
            return itemCount
        }

        fun setMyListener(listener: (cmd: String, selectPosition: Int) -> Unit) {
            this.listener = listener
        }

        /**
         * Children without ids get generated ones because ConstraintSet.clone needs every child of
         * the layout to have an id. The title's top is then tied to the parent's top with a margin
         * of getNativeBarHeight() plus 16 dp in pixels.
         */
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            //先这样改个约束
            val content_view = holder.content_view
            val constraintSet = ConstraintSet()
            content_view!!.getChildren().forEach {
                if (it.id == View.NO_ID)
                {
                    it.id= View.generateViewId()
                }
            }
                constraintSet.clone(content_view)
            constraintSet.connect(holder.title.id,ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,getNativeBarHeight()+16.getDp2px())
                constraintSet.applyTo(content_view)

            _view = holder.itemView
            // The position tag is how pageChangeCallback and the praise and like handlers find
            // this page's view.
            holder.itemView.tag = "$position"

            // A page past the loaded items shows no old item's texts and its item buttons do nothing.
            if (position>datas.size-1) {
                holder.title.text = ""
                holder.author_name.text = ""
                holder.author_info.text = ""
                holder.tag_1.visibility = View.INVISIBLE
                holder.tag_2.visibility = View.INVISIBLE
                // Clears any avatar left from a recycled holder.
                Glide.with(context!!).clear(holder.author_image)
                listOf(holder.play_btn, holder.praise_btn, holder.like_btn, holder.share_btn).forEach { it.setOnClickListener(null) }
                return
            }
            holder.title.text = _data.get(position).pano_name
            holder.author_name.text = _data.get(position).user_nickname
            holder.author_info.text = "阅读数："+_data.get(position).seecount
            Glide.with(context!!).load(_data.get(position).user_avatar).into(holder.author_image)

            //以逗号分割的标签
            val tags : List<String> =   _data.get(position).tag_id.split(",")
            holder.tag_1.visibility = View.VISIBLE
            holder.tag_2.visibility = View.VISIBLE
            // 常规处理分两个标签
            if (tags.size >= 2) {
                holder.tag_1.text = tags[0]
                holder.tag_2.text = tags[1]
                holder.tag_1.visibility = View.VISIBLE
                holder.tag_2.visibility = View.VISIBLE
            }
            else if (tags.size == 1) {
                holder.tag_1.text = tags.first()
                holder.tag_1.visibility = View.VISIBLE
                holder.tag_2.visibility = View.INVISIBLE
            }

            // Each listener captures the position bound here and passes it with its command
            // string.
            holder.play_btn.setOnClickListener{
                listener?.invoke("play",position)
            }
            holder.praise_btn.setOnClickListener{
                listener?.invoke("praise",position)
            }
            holder.like_btn.setOnClickListener{
                listener?.invoke("like",position)
            }
            holder.share_btn.setOnClickListener{
                listener?.invoke("share",position)
            }
            holder.search_btn.setOnClickListener{
                listener?.invoke("search",position)
            }
            holder.search_btn2.setOnClickListener{
                listener?.invoke("search2",position)
            }
            holder.create_new_btn.setOnClickListener{
                listener?.invoke("create",position)
            }

            // Preloads this page's background so that the later load in pageChangeCallback for the
            // same URL can be served from Glide's cache; the listener only logs.
            Glide.with(context!!).asBitmap().load(datas[position].full_background_image_url).listener(object : RequestListener<Bitmap>{
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    println(" -->w ${resource?.width} h ${resource?.height} d ${resource?.byteCount}")
                    return false
                }
            }).preload()

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view : View = LayoutInflater.from(parent.context).inflate(R.layout.sphere_view_item,parent,false)
            return MyViewHolder(view)
        }

        /**
         * Looks up every child view once per holder; share_btn is bound to the share_btn3 id.
         */
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)  {
            var title : TextView = view.findViewById(R.id.title)
            var tag_1 : TextView = view.findViewById(R.id.tag_1)
            var tag_2 : TextView = view.findViewById(R.id.tag_2)
            var search_btn : Button = view.findViewById(R.id.search_btn)
            var search_btn2 : Button = view.findViewById(R.id.search_btn2)
            var play_btn : Button = view.findViewById(R.id.play_btn)
            var praise_btn : Button = view.findViewById(R.id.praise_btn)
            var like_btn : Button = view.findViewById(R.id.like_btn)
            var share_btn : Button = view.findViewById(R.id.share_btn3)
            var author_image : ImageView = view.findViewById(R.id.author_image)
            var author_name : TextView = view.findViewById(R.id.author_name)
            var author_info : TextView = view.findViewById(R.id.author_info)
            var create_new_btn : Button = view.findViewById(R.id.create_new_btn)

            var imageview : ImageView = view.findViewById(R.id.imageView)
            val content_view : ConstraintLayout = view.findViewById(R.id.content_view)

        }
    }

    //SimpleData
    data class SimpleData(var code: Int = 0) {
        class Deserializer : ResponseDeserializable<SimpleData> {
            override fun deserialize(content: String): SimpleData = Gson().fromJson(content, SimpleData::class.java)
        }
    }

    //NewHomeData
    data class PickPano(var code : Int = 0,var msg: String = "",var data: PickPanoData? = null){
        class Deserializer : ResponseDeserializable<PickPano> {
            override fun deserialize(content: String): PickPano? = Gson().fromJson(content, PickPano::class.java)
        }
    }

    /**
     * count is the server's total number of items; list holds only the items of the requested
     * page.
     */
    data class PickPanoData(var count : Int = 0,var list :ArrayList<PickPanoDataItem> = ArrayList<PickPanoDataItem>()){
        class Deserializer : ResponseDeserializable<PickPanoData> {
            override fun deserialize(content: String): PickPanoData? = Gson().fromJson(content, PickPanoData::class.java)
        }
    }

    /**
     * Gson maps JSON keys onto these property names as written. tag_id holds comma-separated tags,
     * and pano_id is appended to the play, share, praise and collect URLs.
     */
    data class PickPanoDataItem(var pano_name: String = "", var user_nickname: String = "", var user_avatar: String = "", var tag_id :String = "", var seecount: Int = 0, var pano_id : Int? = null, var addtime :String = "",var full_background_image_url :String = "")  {
        class Deserializer : ResponseDeserializable<PickPanoDataItem> {
            override fun deserialize(content: String): PickPanoDataItem? = Gson().fromJson(content, PickPanoDataItem::class.java)
        }
    }


}
