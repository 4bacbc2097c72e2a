/*
 * Shows the user's profile page: a header with name, avatar and follow counts, a set of action
 * buttons, and three paged lists switched by tabs. onCreateView inflates the layout and loadView
 * looks up and wires the views; most buttons check TOKEN first and either open the login card
 * through showLogin or start another activity. Whenever the fragment starts or becomes visible
 * again, checkLogin runs on the UI thread after a short delay. It logs in again with cached
 * credentials when a cached name exists and otherwise decides from the current TOKEN.
 * freshUserData fills the header from USER_NAME and AVATAR, then refreshes the counts and avatar
 * from the session endpoint.
 */
package com.brilano.sphereviewapp.fragment._new

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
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
import com.brilano.sphereviewapp.Activity.CreateNewProjectActivity
import com.brilano.sphereviewapp.Activity.ManagerActivity
import com.brilano.sphereviewapp.Activity.UserSettingsActivity
import com.brilano.sphereviewapp.Activity._new.ChangeAvatorActivity
import com.brilano.sphereviewapp.Activity._new.FollowMeActivity
import com.brilano.sphereviewapp.Activity._new.MyFollowActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity.manager.ArticleManagerActivity
import com.brilano.sphereviewapp.Login
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.UserSession
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.LoginFragment

import java.util.ArrayList
import java.util.Timer
import kotlin.concurrent.schedule

class NewUserFragment: BaseFragmet() {

    private lateinit  var view_page: ViewPager2
    private lateinit  var  tab_layout: TabLayout
    /**
     * Assigned only by showLogin, and only when no LoginFragment is already in the activity's
     * fragment manager, so it may stay uninitialized for the fragment's whole life.
     */
    private lateinit var loginFragment: LoginFragment
    private lateinit var createNewBtn: Button
    private lateinit var _view: View
    private lateinit var  settingBtn: Button
    /**
     * These three views are read inside freshUserData's callbacks, so loadView must have set them
     * before freshUserData runs.
     */
    internal lateinit var  follow_you_count_btn: Button
    internal  lateinit var  user_head_imageview: ImageView
    internal lateinit var follow_count_btn: Button

    private val managerBtnHandle = View.OnClickListener {
        val intent = Intent(context, ManagerActivity::class.java)
        Tools.jumpToOtherAcitvity(false, requireActivity(), intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _view = inflater.inflate(R.layout.new_user_fragment, container, false)
        this.loadView(_view)
         return  _view
    }

    private fun loadView(view: View) {
        view_page = view.findViewById(R.id.view_page)
        tab_layout = view.findViewById(R.id.tab_layout)
        // pages are switched only through the tabs
        view_page.isUserInputEnabled = false


        val collectionFragment = UserCollectionFragment()
        val projectFragment = UserProjectFragment()
        val articleFragment = UserArticFragment()


        val list = ArrayList<Fragment>()
        follow_you_count_btn = view.findViewById(R.id.follow_you_count_btn)
        follow_count_btn = view.findViewById(R.id.follow_count_btn)

        // The list order fixes the pages: position 0 is the project list, 1 the collection list
        // and 2 the article list, and the tab labels below are matched to them by the same index.
        list.add(projectFragment)
        list.add(collectionFragment)
        list.add(articleFragment)
        view_page.adapter = CollectionAdapter(requireActivity(), list)
        TabLayoutMediator(tab_layout, view_page
        ) { tab, position ->
            val items = mutableListOf<String>().apply { addAll(setOf("全景", "收藏", "资讯")) }
            tab.text = items.get(position)
        }.attach()



        settingBtn = _view.findViewById(R.id.setting)

        settingBtn.setOnClickListener {
            val intent = Intent(context, UserSettingsActivity::class.java)
            intent.putExtra("Username",  "")
            Tools.startActivityForResult(false, requireActivity(), intent)
        }

        createNewBtn = _view.findViewById(R.id.create_btn)

        createNewBtn.setOnClickListener {
            val activity = activity
            // The token is checked before the activity, so the null-activity return only applies
            // to the launch path.
            if (TOKEN.isNullOrEmpty()) {
                showLogin()
            } else {
                if (activity == null) {
                    return@setOnClickListener
                }
                val intent = Intent(activity,
                    CreateNewProjectActivity::class.java)
                Tools.startActivityForResult(false, activity, intent)
            }
        }
        var titileBar = _view.findViewById<TitleBar>(R.id.title_bar)
        // parseColor reads eight hex digits with alpha first, so the leading 00 makes the bar
        // background fully transparent.
        titileBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titileBar.setLeftTextColor(Color.WHITE)
        titileBar.setTitleColor(Color.BLACK)
        titileBar.setActionTextColor(Color.parseColor("#007aff"))
        titileBar.setTitle("个人")
        // A colour int of 0 has zero alpha, so the divider is drawn transparent.
        titileBar.setDividerColor(0)

        var constrainlayout = _view.findViewById<ConstraintLayout>(R.id.view)

        // every child needs an id before the constraint set can be cloned
        var contraintSet = ConstraintSet()
        constrainlayout.getChildren().forEach {
            it?.let {
                    if (it.id == View.NO_ID) {
                        it.id = View.generateViewId()
                    }

            }
        }
        contraintSet.clone(constrainlayout)
        // keep the title bar below the status bar
        var top_id = titileBar.id
        contraintSet.connect(top_id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, nativeBarHeight)

        contraintSet.applyTo(constrainlayout)


        val  managerBtn = _view.findViewById<Button>(R.id.manager_btn)

        managerBtn.setOnClickListener {
            if (TOKEN.isNullOrEmpty()) {

                showLogin()

            } else {
                val intent = Intent(context, ManagerActivity::class.java)
                Tools.jumpToOtherAcitvity(false, requireActivity(), intent)
            }

        }


        val   publishArticleBtn = _view.findViewById<Button>(R.id.publish_btn1)


        publishArticleBtn.setOnClickListener {
            if (TOKEN.isNullOrEmpty()) {
                showLogin()
            } else {
                val mainActivity = activity
                // If the host is not MainActivity, a logged-in click does nothing.
                if (mainActivity is MainActivity) {
                    mainActivity.createViewShow()
                }
            }
        }

        val managerButton = _view.findViewById<Button>(R.id.manager_article)

        managerButton.setOnClickListener {
            if (TOKEN.isNullOrEmpty()) {
                showLogin()
            } else {
                val intent = Intent(context, ArticleManagerActivity::class.java)
                Tools.jumpToOtherAcitvity(false, requireActivity(), intent)
            }
        }



        follow_count_btn = view.findViewById(R.id.follow_count_btn)
        // Unlike the buttons above, the two follow buttons open their screens without checking
        // TOKEN.
        follow_count_btn.setOnClickListener {

            Tools.startActivityForResult(false, requireActivity(), Intent(requireActivity(), MyFollowActivity::class.java))

        }

        follow_you_count_btn = view.findViewById(R.id.follow_you_count_btn)
        follow_you_count_btn.setOnClickListener {

            Tools.startActivityForResult(false, requireActivity(), Intent(requireActivity(), FollowMeActivity::class.java))
        }

        user_head_imageview = _view.findViewById(R.id.user_head_imageview)
        user_head_imageview.isClickable = true
        user_head_imageview.setOnClickListener {
            println(" user_head_imageview.setOnClickListener")

            // With no token a tap does nothing at all; the login card is not shown here.
            if (TOKEN?.isNullOrEmpty() == false) {
                val changeAvatorIntent = Intent(requireContext(), ChangeAvatorActivity::class.java)
                Tools.startActivityForResult(false, requireActivity(), changeAvatorIntent)
            }

        }
    }

    override fun onStart() {
        super.onStart()

        // Waits 400 ms before checking, then posts the check to the UI thread; a fragment that has
        // lost its activity by then skips it.
        Timer("CheckLogin", false).schedule(400) {

            activity?.runOnUiThread {
                checkLogin()
            }

        }

    }

    override fun onHiddenChanged(hidden: Boolean) {

        // Only a change to visible triggers the delayed check; hiding the fragment schedules
        // nothing.
        if (!hidden) {
            Timer("SettingUp2", false).schedule(400) {
                activity?.runOnUiThread {
                    checkLogin()
                }
            }
        }

    }

    internal fun checkLogin() {
        // Defined as a local function so the request only goes out when invoked below, after the
        // cached name is known to be non-empty.
        val loginFetch = fun() {
            val userName = LOGIN_CACHE_NAME
            val password = LOGIN_CACHE_PW

            // Sends the cached name and password as request parameters; the response is parsed
            // into a Login through its Deserializer.
            Fuel.post(Constraint.serverUrl + "/api/user/apps/login",
                listOf(
                    "username" to userName,
                    "password" to password

                )).responseObject(Login.Deserializer()) { _ , _, result ->

                val (login, error) = result
                // A reply that comes after the fragment has lost its activity is dropped.
                if(login != null && error == null && activity != null) {
                    // Only a reply with code 100 updates TOKEN, USER_NAME and AVATAR; any other
                    // code, a parse error or a network error leaves the stored values unchanged.
                    if (login.code == 100) {
                        TOKEN = login.data.access_token
                        USER_NAME = login.data.nickname
                        AVATAR = login.data.avatar

                        // activity was non-null at the check just above, which is what
                        // requireActivity relies on here.
                        requireActivity().runOnUiThread {
                            this.freshUserData()
                            // Only a card this fragment created through showLogin is closed; a
                            // LoginFragment added some other way stays shown.
                            if (this::loginFragment.isInitialized) (activity as MainActivity?)?.hideCard(loginFragment)
                        }

                    }
                }


            }
        }

        // The cached-credential login is asynchronous, so the TOKEN check below still sees the old
        // value. A successful login later calls freshUserData again on the UI thread and closes the
        // card that showLogin shows below.
        if (LOGIN_CACHE_NAME?.isEmpty() == false) {
            loginFetch.invoke()
        }

        val token = TOKEN
        // Both null and an empty string count as logged out.
        if (token.isNullOrEmpty()) {
            showLogin()
        } else {
            this.freshUserData()
        }

    }

    private fun showLogin() {
        val fragmentManager = requireActivity().supportFragmentManager
        var isShown = false
        // Scans every fragment currently in the activity's manager, so a second login card is
        // never stacked on one already present.
        fragmentManager.fragments.forEach {
            if (it is LoginFragment) {
                isShown = true
            }

        }

        if (isShown) {
            return
        }

        loginFragment = LoginFragment()
        // replaceCard is only reached when the host is MainActivity; otherwise the new
        // LoginFragment is stored but not shown.
        val mainActivity = activity as MainActivity?
        mainActivity?.replaceCard(loginFragment)
    }


    /**
     * Precondition: loadView must already have run, because the callbacks use user_head_imageview
     * and the follow buttons directly. It updates the header twice: first from the cached
     * USER_NAME and AVATAR, then from the session reply.
     */
    fun freshUserData() {
        activity?.runOnUiThread {
            // view may be null if the fragment's view is gone, and then the name update is
            // skipped.
            val userNameView = view?.findViewById<TextView>(R.id.user_name_textview)
            userNameView?.text = USER_NAME

            Glide.with(this).load(AVATAR).into(user_head_imageview)

        }

        /// fresh session data
        var urlString = Constraint.serverUrl + "/api/user/session"
        // Sends TOKEN as the token parameter of the GET request and parses the reply into a
        // UserSession.
        Fuel.get(urlString, listOf("token" to TOKEN)).responseObject(UserSession.Deserializer()) {
                _, _, result ->

            var (session, err) = result

            // Any request or parse error returns silently, so the header keeps the values set in
            // the first block.
            if (err != null) {
                return@responseObject
            }



            if (session != null) {
                // The phone number is saved before the views are updated, unless the fragment has
                // no activity by then.
                if (activity != null) this.save("phone",  session.data.phone)

                activity?.runOnUiThread {
                    val userInfoView = view?.findViewById<TextView>(R.id.user_infos_textview)
                    userInfoView?.text = session?.data?.packagename


                    // The counts are joined into the label as they are; for example a follow count
                    // of 12 gives "关注: 12", and a null count shows the text null.
                    follow_count_btn.text = "关注: "+ session?.data?.user_followcount
                    follow_you_count_btn.text = "粉丝: " + session?.data?.user_fanscount

                    val userAvator = session?.data?.avatar
                    if (userAvator != null) {
                        // An empty avatar string keeps the previous AVATAR and image; a non-empty
                        // one replaces both.
                        if (userAvator.length > 0) {
                            AVATAR = userAvator
                            Glide.with(this).load(userAvator).into(user_head_imageview)
                        }
                    }


                }
            }
        }

    }

     /**
      * Holds the page fragments that loadView already created and hands them back by position,
      * instead of building new ones for each page.
      */
     private class CollectionAdapter(fragmentActivty: FragmentActivity, private val list: List<Fragment>): FragmentStateAdapter(fragmentActivty) {

        override fun createFragment(position: Int): Fragment {
            return  list.get(position)
        }

        override fun getItemCount(): Int {
            // The count is fixed at 3, so the list passed in must have at least three entries for
            // positions 0 to 2.
            return  3
        }
    }

}
