package com.brilano.sphereviewapp.Activity.manager

import android.view.View

import java.util.Timer

/**
 * 点击标签监听器
 * @property fragment NewsManageFragment      资讯管理Fragment
 * @property tag Tag                          标签
 */
internal class TagClickListener(val fragment: NewsManageFragment, val tag: NewsManageFragment.Tag) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Clears the old rows at once so they are not shown under the new tag.
        fragment.swipe_refresh.isRefreshing = true;
        fragment.news.clear();
        fragment.totalCount = 0;
        fragment.recycle_view.adapter?.notifyDataSetChanged();
        // Loading starts after 800 ms on a new non-daemon Timer thread.
        Timer("init data", false)
            .schedule(TagClickTimerTask(this), 800);
        // RefreshTimerTask reads type_id back, so a later refresh reloads this tag.
        fragment.type_id = tag.id;
    }
}
