/*
 * Replaces the fragment's tags with the fetched list, sorted by VideosTagSortComparator, then
 * calls initTagsList to rebuild the tag view.
 */
package com.brilano.sphereviewapp.Activity.manager

import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.TagsRes

internal class GetTagsRunnable(private val handler: VideosGetTagsHandler,private val result:TagsRes) : Runnable {
    override fun run() {
        handler.fragment.tags.clear()
        val list = result.data.list
        // sortWith sorts result.data.list in place, so addAll below copies the sorted order; lists
        // of zero or one skip sorting.
        if(list.size > 1)
            list.sortWith(VideosTagSortComparator())
        handler.fragment.tags.addAll(result.data.list)
        handler.fragment.initTagsList()
    }
}
