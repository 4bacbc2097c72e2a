/*
 * Orders tags ascending by their sort value, so a tag with sort 1 comes before one with sort 3.
 * UpdateTagsRunnable uses the first comparator, and VideosTagSortComparator does the same for the
 * imported videos Tag.
 */
package com.brilano.sphereviewapp.Activity.manager

import java.util.Comparator
import com.brilano.sphereviewapp.Activity.manager.VideosManageFragment.Tag

/**
 * 标签列表排序比较器
 */
internal class TagSortComparator : Comparator<NewsManageFragment.Tag> {
    /**
     * Orders ascending by sort.
     */
    override fun compare(tag0: NewsManageFragment.Tag, tag1: NewsManageFragment.Tag): Int {
        return compareValues(tag0.sort, tag1.sort);
    }
}

internal class VideosTagSortComparator : Comparator<Tag> {
    override fun compare(a: Tag, b: Tag): Int = compareValues(a.sort, b.sort)
}
