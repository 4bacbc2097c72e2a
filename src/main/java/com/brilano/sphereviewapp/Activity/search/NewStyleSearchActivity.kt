/*
 * Builds a search screen with two tabbed pages, backed by PanoSearchFragment and
 * AuthorSearchFragment, shown in a ViewPager2 under a transparent, fullscreen status bar. onCreate
 * inflates the layout first, then initUI looks up the views, sets the window flags, pushes the tab
 * strip below the status bar with a ConstraintSet, wires the pager adapter and tab mediator, and
 * makes the cancel button close the activity.
 */
package com.brilano.sphereviewapp.Activity.search

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.Activity._new.getDp2px
import com.brilano.sphereviewapp.R

class NewStyleSearchActivity: NavigationActivity() {

    /**
     * These lateinit views are assigned only in initUI, so reading them before onCreate runs
     * throws.
     */
    private lateinit var tab_layout: TabLayout
    private lateinit var view_page: ViewPager2
    private lateinit var cancle_btn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_style_search_activity)
        // initUI calls findViewById, so it must run after setContentView.
        initUI()
    }


    private fun initUI() {
        //4.4全透明状态栏
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags((WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS))
            // 5.0以上全透明状态栏
        } else if (hasLollipop()) {
            window.clearFlags((WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION))
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            setImmersive(true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //顶部白色
            // This assignment replaces the flags set above, keeping fullscreen layout and adding
            // dark status bar icons for the white top.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        val content = findViewById<ConstraintLayout>(R.id.content_view)

        tab_layout = findViewById(R.id.tab_layout)
        view_page = findViewById(R.id.view_page)
        cancle_btn = findViewById(R.id.cancel_btn)

        val constraintSet = ConstraintSet()
        // ConstraintSet.clone needs every child to have an id
        for (child in content.getChildren()) {
            // Views that already have an id keep it, so XML ids such as tab_layout stay valid for
            // connect below.
            if (child.id == View.NO_ID) {
                child.id = View.generateViewId()
            }
        }
        constraintSet.clone(content)
        val statusHeight = this.getNativeBarHeight()
        // The tabs' top is pinned to the parent's top with a margin of statusHeight plus
        // 16.getDp2px(), keeping them clear of the fullscreen status bar area.
        constraintSet.connect(tab_layout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,statusHeight + 16.getDp2px())
        // applyTo writes the cloned constraints plus the new top margin back onto the children of
        // content.
        constraintSet.applyTo(content)
        //控制ViewPager滑动
        view_page.setUserInputEnabled(false)

        // Both fragment instances are created up front, and the adapter hands out these same
        // objects.
        val panoTab = PanoSearchFragment()
        val authorTab = AuthorSearchFragment()
        val adapter = CollectionAdapter(this, mutableListOf(panoTab,authorTab))
        view_page.adapter = adapter
        // attach requires the pager's adapter to be set already, which is why it comes after the
        // adapter assignment; tab titles are picked by page index 0 or 1.
        TabLayoutMediator(tab_layout, view_page) { tab, position ->
            tab.text = mutableListOf("全景","作者")[position]
        }.attach()

        cancle_btn.setOnClickListener {
            finish()
        }
    }

    private class CollectionAdapter(fragmentActivty: FragmentActivity, private val list: List<Fragment>) : FragmentStateAdapter(fragmentActivty) {
        /**
         * The count is fixed at 2 rather than taken from list, so list must hold at least two
         * fragments or createFragment throws an IndexOutOfBoundsException.
         */
        override fun getItemCount(): Int = 2
        override fun createFragment(position: Int): Fragment {
            return list[position]
        }
    }

}
