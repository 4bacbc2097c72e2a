/*
 * Builds a two-tab screen: onCreateView inflates the layout and passes it to initView, which fills
 * a ViewPager2 with a news page and a video page through CollectionAdapter. TabLayoutMediator then
 * links the TabLayout to the pager, so each tab labels and selects the page at its position.
 */
package com.brilano.sphereviewapp.fragment._new

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment._new.news.newsFragment
import com.brilano.sphereviewapp.fragment._new.news.videoFragment

class UserArticFragment:BaseFragmet() {

    private lateinit var _view:View

    private lateinit var view_page:ViewPager2
    private lateinit var tab_layout:TabLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.new_user_artic_fragment, container, false)
        initView(_view)
        return _view
    }


    private fun initView(_view:View){
        view_page = _view.findViewById(R.id.view_page)
        tab_layout = _view.findViewById(R.id.tab_layout)
        // Swiping is turned off, so pages change only when a tab is selected.
        view_page.isUserInputEnabled = false
        val newsFragment = newsFragment()
        val videoFragment = videoFragment()
        var list = ArrayList<Fragment>()
        list.add(newsFragment)
        list.add(videoFragment)
        val fragmentStateAdapter = CollectionAdapter(requireActivity(),list)
        view_page.adapter = fragmentStateAdapter
        TabLayoutMediator(tab_layout,view_page){tab,position->
            val tabList = ArrayList<String>()
            // setOf keeps insertion order, so position 0 gets the first label (the news page) and
            // position 1 gets the second (the video page).
            tabList.addAll(setOf("图文","视频"))
            tab.text = tabList.get(position)
        }.attach()
    }


    private class CollectionAdapter(fragmentActivty:FragmentActivity,private val list:List<Fragment>) :FragmentStateAdapter(fragmentActivty){
        override fun getItemCount(): Int {
            // Fixed at two, matching the two fragments that initView puts in list; createFragment
            // indexes list directly by position.
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return list.get(position)
        }

    }

}
