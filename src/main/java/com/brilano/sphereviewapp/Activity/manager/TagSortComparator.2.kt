package com.brilano.sphereviewapp.Activity.manager

import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.Tag

internal class TagSortComparator : Comparator<Tag> {
    /**
     * Orders tags by ascending sort value, so the smallest sort comes first.
     */
    override fun compare(a: Tag, b: Tag): Int = compareValues(a.sort, b.sort)
}
