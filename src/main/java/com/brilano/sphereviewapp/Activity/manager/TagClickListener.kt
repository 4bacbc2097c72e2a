/*
 * Filters a manager fragment by one tag. A click shows the spinner, empties the rows and the
 * count, and redraws the empty list. After 800 ms on a Timer thread, it loads only that tag's
 * items.
 */
package com.brilano.sphereviewapp.Activity.manager

import android.view.View

import java.util.Timer
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.Tag

/**
 * 点击标签监听器
 * @property fragment NewsManageFragment      资讯管理Fragment
 * @property tag Tag                          标签
 */
internal class TagClickListener(val fragment: NewsManageFragment, val tag: NewsManageFragment.Tag) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.swipe_refresh.isRefreshing = true;
        fragment.news.clear();
        fragment.totalCount = 0;
        fragment.recycle_view.adapter?.notifyDataSetChanged();
        // TagClickTimerTask passes tag.id itself, so the load does not depend on whether type_id
        // below is set before the timer fires.
        Timer("init data", false)
            .schedule(TagClickTimerTask(this), 800);
        fragment.type_id = tag.id;
    }
}

/**
 * Videos variant. Inside apply, tag is qualified with the listener because a bare tag would
 * resolve to the Fragment's own tag property.
 */
internal class VideosTagClickListener(val fragment: VideosManageFragment,val tag:Tag) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.apply {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            recycle_view.adapter?.notifyDataSetChanged()
            Timer("init data",false).schedule(TagsScheduleTask(this@VideosTagClickListener),800)
            type_id = this@VideosTagClickListener.tag.id
        }
    }
}
