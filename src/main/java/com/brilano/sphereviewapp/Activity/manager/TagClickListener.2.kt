package com.brilano.sphereviewapp.Activity.manager

import android.view.View

import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.Tag

import java.util.Timer

internal class TagClickListener(val fragment: VideosManageFragment,val tag:Tag) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.apply {
            swipe_refresh.isRefreshing = true
            news.clear()
            totalCount = 0
            recycle_view.adapter?.notifyDataSetChanged()
            // The delayed load reads tag.id itself, so it does not rely on type_id being set
            // before the timer fires.
            Timer("init data",false).schedule(TagsScheduleTask(this@TagClickListener),800)
            type_id = this@TagClickListener.tag.id
        }
    }
}
