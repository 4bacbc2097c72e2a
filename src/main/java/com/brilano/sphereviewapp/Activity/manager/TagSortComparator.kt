package com.brilano.sphereviewapp.Activity.manager

import java.util.Comparator
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.Tag

/**
 * 标签列表排序比较器
 */
internal class TagSortComparator<T> : Comparator<T> {
    /**
     * Both arguments must be Tag or the cast throws; orders ascending by sort.
     */
    override fun compare(p0: T, p1: T): Int {
        val tag0 = (p0 as NewsManageFragment.Tag);
        val tag1 = (p1 as NewsManageFragment.Tag);
        return compareValues(tag0.sort, tag1.sort);
    }
}

internal class VideosTagSortComparator : Comparator<Tag> {
    /**
     * Orders tags by ascending sort value, so the smallest sort comes first.
     */
    override fun compare(a: Tag, b: Tag): Int = compareValues(a.sort, b.sort)
}
