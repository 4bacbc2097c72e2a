/*
 * Fragment that shows two management pages in a ViewPager2 with matching tabs. onCreateView
 * inflates the layout and initView creates both child fragments. It hands them to a
 * FragmentStateAdapter and links the pager to the TabLayout through TabLayoutMediator, which
 * labels each tab by its position.
 */
package com.brilano.sphereviewapp.Activity.manager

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

class ArticleManageFragment : BaseFragmet() {
    /** 承载全部的视图 */
    private lateinit var  _view : View

    private lateinit var   view_page : ViewPager2
    private lateinit var   tab_layout : TabLayout


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val  mView =  inflater.inflate(R.layout.new_user_artic_fragment, container, false)

        this._view = mView

         this.initView(mView)


       return  _view
    }


    private fun initView(mView : View){

         view_page = mView.findViewById(R.id.view_page)

        tab_layout = mView.findViewById(R.id.tab_layout)

//        禁止左右滑动
        view_page.isUserInputEnabled = false


        val newsFragment  =  NewsManageFragment()
        val videosFragment  =  VideosManageFragment()

         val list  = ArrayList<Fragment>()
         list.add(newsFragment)
        list.add(videosFragment)


        val activity = activity


        // Without a host activity no adapter or tabs are set up, and the pager stays empty.
        if (activity != null) {
           val  adapter  =   CollectionAdapter(activity, list)
           view_page.adapter = adapter
           TabLayoutMediator(
                tab_layout,view_page,TabLayoutMediator.TabConfigurationStrategy { tab, position ->

               val  mutableSet: MutableSet<String> = mutableSetOf()
               // mutableSetOf keeps insertion order, so position 0 gets the first label and
               // position 1 the second, matching the order of the fragments in list.
               mutableSet.add("文章")
               mutableSet.add("视频")

                val  titles =  ArrayList<String>()
               titles.addAll(mutableSet)

                tab.text = titles[position]

            }).attach()
        }

    }

    private class CollectionAdapter(fragmentActivty : FragmentActivity,private val list : List<Fragment>) : FragmentStateAdapter(fragmentActivty) {
        /**
         * The count is fixed at 2 to match the two fragments added in initView, so adding a page
         * means changing this count and the tab labels as well.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment = list[position]

    }


}
