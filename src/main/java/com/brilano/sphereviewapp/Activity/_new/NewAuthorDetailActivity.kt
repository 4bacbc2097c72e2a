/*
 * Shows one author's profile page: it reads the author id from the launching intent, fetches the
 * name, counts, avatar and follow state from the server, and lets the user toggle following.
 * onCreate calls initUI first, which binds the views, positions the title bar and builds a
 * two-page pager holding a panorama fragment and an article fragment. Only after that does
 * loadInfo run, so the lateinit views are assigned before any reply is applied. The search box and
 * the segmented sort control share the order field, and both push the current query and order to
 * each attached AuthorPanoFragment. Server replies are parsed with Gson into the nested data
 * classes, and view updates are posted through runOnUiThread.
 */
package com.brilano.sphereviewapp.Activity._new

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.Fuel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment._new.author.AuthorArtcleFragment
import com.brilano.sphereviewapp.fragment._new.author.AuthorPanoFragment
import com.shehuan.niv.NiceImageView
import info.hoang8f.android.segmented.SegmentedGroup
import kotlin.collections.ArrayList
import com.github.kittinunf.fuel.core.ResponseDeserializable

class NewAuthorDetailActivity : NavigationActivity() {

    private lateinit var user_name_textview: TextView
    private lateinit var user_infos_textview: TextView
    private lateinit var user_head_imageview: NiceImageView
    private lateinit var search_edit_text: EditText
    private lateinit var follow_btn: Button

    private lateinit var work_type_segmented: SegmentedGroup
    private lateinit var tab_layout: TabLayout
    private lateinit var view_page: ViewPager2

    /**
     * Filled from the loaded profile; it stays null until loadInfo succeeds, or when the reply
     * carries no follow state.
     */
    private var is_follow: Boolean? = null
    /**
     * A value of 0 means the intent had no "userID" extra, since getIntExtra falls back to 0; in
     * that case neither loading nor following is attempted.
     */
    private var userID: Int = 0

    /**
     * Sort key sent with every search. The default radio button is checked before the listener is
     * attached, so no change fires and searches send "" until the user picks a segment.
     */
    var order=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_author_detail_activity)

        userID = intent.getIntExtra("userID",0)


        initUI()


        if (userID!=0){
            loadInfo(userID)
        }

        work_type_segmented = findViewById(R.id.work_type_segmented)
        work_type_segmented.findViewById<RadioButton>(R.id.work_type_work).isChecked = true
        work_type_segmented.setOnCheckedChangeListener() { group, checkedId ->

            when (checkedId) {
                R.id.work_type_work -> {
                  order = "seecount"
                }
                R.id.work_type_collection -> {
                    order = "praisecount"
                }
            }
            // Only fragments the manager currently holds are reached, and only the panorama type
            // receives the query; the article fragment is unaffected by sort changes.
            runOnUiThread {
                for (f in supportFragmentManager.fragments){
                    when (f) {
                        is AuthorPanoFragment -> {
                            f.search(search_edit_text.text.toString(),order)

                        }
                    }
                }
            }
        }
    }

    private fun  initUI(){
        // On KitKat the status bar is made translucent; from Lollipop the layout extends under a
        // fully transparent status bar instead.
        if (hasKitKat() && !hasLollipop()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        // From M this call replaces the flags set just above: it keeps the full-screen layout,
        // drops LAYOUT_STABLE and asks for dark status-bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        user_name_textview = findViewById(R.id.user_name_textview)
        user_infos_textview = findViewById(R.id.user_infos_textview)
        user_head_imageview = findViewById(R.id.user_head_imageview)
        search_edit_text = findViewById(R.id.search_edit_text)
        follow_btn = findViewById(R.id.follow_btn)



        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        // The leading alpha byte 00 makes this background, like the divider below, fully
        // transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.BLACK)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.BLUE)
        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("推荐作者")
        titleBar.setTitle("作者详情")
        titleBar.setDividerColor(Color.parseColor("#00fafafa"))
        titleBar.setLeftClickListener {
            finish()
        }

        // 将 titleBar 约束到 ConstraintLayout 顶部
        val layout = findViewById<ConstraintLayout>(R.id.content_view)
        val set = ConstraintSet()

        // 给所有没有id的子view赋一个唯一的id，以便 clone(ConstraintLayout)
        for (childView in layout.children) {
            // 如果 view id 是NO_ID(-1)，用 generateViewId() 生成新id
            if (childView.id == View.NO_ID)
                childView.id = View.generateViewId()
        }

        set.clone(layout)

        // Pushes the title bar down from the parent top by getNativeBarHeight(), because the
        // content is laid out under the status bar.
        set.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())

        set.applyTo(layout)

        view_page = findViewById(R.id.view_page)
        tab_layout = findViewById(R.id.tab_layout)
        val disableScroll = true
        // Swiping between pages is off, so pages change only through the tabs.
        view_page.isUserInputEnabled=!disableScroll

        // Both fragments get the author id at construction, which is why initUI must run after
        // userID is read from the intent.
        val panofragment = AuthorPanoFragment(userID)
        val artleFragment = AuthorArtcleFragment(userID)

        val fragments = listOf<Fragment>(panofragment,artleFragment)
        val adapter = CollectionAdapter(this@NewAuthorDetailActivity,fragments)

        view_page.adapter = adapter
        // setOf keeps insertion order, so position 0 gets 全景 for the panorama fragment and
        // position 1 gets 文章, matching the order of the fragments list.
        TabLayoutMediator(tab_layout, view_page) { tab, position ->
            val tabNames = ArrayList<String>()
            tabNames.addAll(setOf("全景","文章"))
            tab.text = tabNames[position]
        }.attach()

        search_edit_text.setOnKeyListener { v, keyCode, event ->

            if (keyCode==KeyEvent.KEYCODE_ENTER){
                // Only the ENTER down event triggers a search and is consumed. The matching up
                // event returns false, as does every other key, so those go on to default
                // handling.
                if (event.action==KeyEvent.ACTION_DOWN){
                    runOnUiThread {
                        for (f in supportFragmentManager.fragments){
                            when (f) {
                                is AuthorPanoFragment -> {
                                    f.search(search_edit_text.text.toString(),order)

                                }
                            }
                        }
                        // Hides the keyboard once the search has been dispatched.
                        val imm: InputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(
                            search_edit_text.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false



            }
            return@setOnKeyListener false
        }


        follow_btn.setOnClickListener {
            println(" follow_btn.setOnClickListener ${userID}")
            if (userID!=0){
                follow(userID)
            }
        }

    }
    /**
     * Hands back the prebuilt fragment instances instead of creating new ones. getItemCount is
     * fixed at 2, so the list must hold at least two entries.
     */
    private class CollectionAdapter(fragmentActivty: FragmentActivity, private var list: List<Fragment>) :
        FragmentStateAdapter(fragmentActivty) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return list[position]

        }

    }
    private fun  loadInfo(userID:Int){

        val params = listOf(
            "token" to getTOKEN(),
        )
        // The token is sent as a query parameter, and the path ends with the author id; for
        // example, id 42 requests /api/user/authors/42.
        Fuel.get("${Constraint.serverUrl}/api/user/authors/${userID}", params).responseObject(AuthorInfo.Deserializer()){ req, res, result ->
            val (info, err) = result

            println(res.statusCode)

            // On any error, or a reply without its data object, the views stay unchanged, and
            // follow_btn only becomes visible after a successful load.
            if (err == null && info?.data != null) {
                runOnUiThread {
                    user_name_textview.text=info.data.nickname
                    user_infos_textview.text="作品数:${info.data.panonum} ｜ 浏览数:${info.data.seecount} | 点赞数:${info.data.praisecount}"
                    // Glide refuses a destroyed activity, which a late reply can find.
                    if (!isDestroyed) Glide.with(this).load(info.data.avatar).into(user_head_imageview)
                    is_follow=info.data.is_follow
                    // A null is_follow counts as not followed and shows 关注.
                    if (info.data.is_follow==true){
                        follow_btn.text="已关注"
                    }else{
                        follow_btn.text="关注"
                    }
                    follow_btn.visibility=View.VISIBLE
                }

            }
        }
    }
    private fun follow(userID:Int){
        val params = listOf(
            "type" to 0,
            "token" to getTOKEN()
        )
        // Type and token travel in the URL query string of this POST.
        Fuel.post("${Constraint.serverUrl}/plugins/api/user/follow/users/${userID}?type=0&token=${getTOKEN()}").responseObject(
            FollowRes.Deserializer()){ req, res, result ->

            println(res.statusCode)

            val (info, err) = result
            if (info != null && err == null) {
                runOnUiThread {
                    // The button text follows the state the server reports. A reply with
                    // is_user_follow true shows 已关注; anything else, including a missing data
                    // object, shows 关注 with the unfollow toast.
                    if (info.data?.is_user_follow==true){
                        follow_btn.text = "已关注"
                        Tools.NewToast(this@NewAuthorDetailActivity,"此作者已经关注")
                    }else{
                        follow_btn.text = "关注"
                        Tools.NewToast(this@NewAuthorDetailActivity,"此作者已经取消关注")
                    }
                }

            }
        }
    }

    /**
     * Every constructor parameter has a default, so Kotlin emits a no-arg constructor that Gson
     * uses, and fields missing from the JSON keep 0 or null.
     */
    data class FollowRes(val code: Int = 0, val data: FollowResData? = null) {
        class Deserializer : ResponseDeserializable<FollowRes> {
            override fun deserialize(content: String): FollowRes? = Gson().fromJson(content, FollowRes::class.java)
        }
    }

    data class FollowResData(val is_user_follow:Boolean = false, val followcount: Int=0) {
        class Deserializer : ResponseDeserializable<FollowResData> {
            override fun deserialize(content: String): FollowResData?= Gson().fromJson(content, FollowResData::class.java)
        }
    }

    /**
     * data has no default, so there is no no-arg constructor. Gson then allocates the object
     * without running a constructor, which is how data can come back null despite its non-null
     * type.
     */
    data class AuthorInfo( val code: String="",val msg: String="" ,var data:AuthorInfoData) {
        class Deserializer : ResponseDeserializable<AuthorInfo> {
            override fun deserialize(content: String): AuthorInfo? = Gson().fromJson(content, AuthorInfo::class.java)
        }
    }

    /**
     * Every field has a default, so an absent nickname stays "" and an absent is_follow stays
     * null.
     */
    data class AuthorInfoData( var nickname: String="" ,var panonum: Int=0,var seecount: Int=0,var avatar: String="",var praisecount:Int=0,var is_follow: Boolean?=null) {
        class Deserializer : ResponseDeserializable<AuthorInfoData> {
            override fun deserialize(content: String) = Gson().fromJson(content, AuthorInfoData::class.java)
        }
    }
}
