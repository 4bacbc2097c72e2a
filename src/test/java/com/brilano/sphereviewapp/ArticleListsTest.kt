/*
 * Checks the Me tab's article pages against rows this class adds to the shared store for its own
 * user, then removes them after each test. The test logs in by storing a token, opens the Me tab,
 * and moves to the news page. There it filters with a category chip and checks the chips' tints.
 * It also makes one next-page request fail by pointing the app at a dead port, then pages again
 * and pulls to refresh. The same paging is repeated on the video page. Views are driven with
 * frames so that layout passes and scrolls run on a 411x1000dp screen.
 */
package com.brilano.sphereviewapp

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilano.sphereviewapp.fragment._new.NewUserFragment
import com.brilano.sphereviewapp.fragment._new.UserArticFragment
import com.brilano.sphereviewapp.fragment._new.news.newsFragment
import com.brilano.sphereviewapp.fragment._new.news.videoFragment
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.Store

/** The Me tab's 资讯 page, its article list by category chip, refresh, load more, and the video list. */
@Config(qualifiers = "w411dp-h1000dp")
class ArticleListsTest : AppTest() {

    private val store: Store get() = server.store
    private val made = mutableListOf<Any>()

    private fun article(owner: Store.User, title: String, typeId: Int, type: Int = 0) = Store.Article().apply {
        id = store.ids.incrementAndGet(); user_id = owner.user_id; this.title = title; type_id = typeId; this.type = type
        created = "2026-01-02T10:00:00"
    }.also { synchronized(store) { store.articles.add(it) }; made.add(it) }

    @After
    fun removeWhatThisTestMade() {
        // removeAll works across both lists, as made holds users and articles alike.
        synchronized(store) { store.articles.removeAll(made); store.users.removeAll(made) }
    }

    private inline fun <reified T : Fragment> fragment(main: MainActivity): T {
        // frames moves the looper's clock, which the fragment needs before its view exists.
        frames { main.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.single { it is T } as T
    }

    /** The tab's smooth page scroll does not settle under Robolectric: finish it at once. */
    private fun jump(pager: ViewPager2, page: Int) {
        frames { pager.currentItem == page }
        settle(200)
        // Only a scroll still in progress is jumped, and jumping without smooth scrolling settles
        // it.
        if (pager.scrollState != ViewPager2.SCROLL_STATE_IDLE) pager.setCurrentItem(page, false)
    }

    private fun scrollDown(rv: RecyclerView) {
        // Scrolling to the top first means the scroll down still moves, and reaches the end, when
        // the list already sits at its bottom.
        rv.scrollBy(0, -100000)
        rv.scrollBy(0, 100000)
    }

    /** Runs [action], which asks [list] for its next page, while the server cannot be reached, until that request has failed. */
    private fun failing(list: Fragment, action: () -> Unit) {
        // The private flag is read by reflection. Right after the action it reads false, and the
        // wait ends once it reads true, which marks the failed request.
        val loading = list.javaClass.getDeclaredField("isLoadingMore").apply { isAccessible = true }
        serverDown {
            action()
            assertEquals(false, loading.get(list))
            frames { loading.get(list) == true }
        }
    }

    private val red = Color.parseColor("#ff0110")
    private val grey = Color.parseColor("#909090")

    /** The tint each chip's capsule holds, by the chip's text: the colour it draws with, also after a press. */
    private fun tints(chips: LinearLayout): Map<String, Int> = (0 until chips.childCount).map { chips.getChildAt(it) as Button }.associate {
        val state = GradientDrawable::class.java.getDeclaredField("mGradientState").apply { isAccessible = true }.get(it.background)
        it.text.toString() to (state.javaClass.getDeclaredField("mTint").apply { isAccessible = true }.get(state) as ColorStateList).defaultColor
    }

    @Test
    fun chipsFilterArticlesThroughLoadMoreAndRefreshAndTheVideoTabListsVideos() {
        val me = Store.User().apply {
            // "1376%07d" turns id 42 into "13760000042".
            user_id = store.ids.incrementAndGet(); username = "1376%07d".format(user_id); password = "123456"; nickname = "AL$user_id"
        }.also { synchronized(store) { store.users.add(it) }; made.add(it) }
        val kw = me.nickname
        // One more than the page of 10 the lists ask for: the only unloaded row must still load.
        val news = (1..11).map { article(me, "%s新闻%02d".format(kw, it), 1).title }.reversed()
        (1..3).forEach { article(me, "${kw}旅游$it", 2) }
        // Articles with type 1 go to the video page, not to the news list.
        val videoTitles = (1..11).map { article(me, "%s视频%02d".format(kw, it), 1, type = 1).title }.reversed()
        prefs.edit().putString("TOKEN", server.tokenOf(me.username)).commit()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.main_tab_user).performClick()
        val me_ = fragment<NewUserFragment>(main).requireView()
        me_.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        jump(me_.findViewById(R.id.view_page), 2)
        val list = fragment<newsFragment>(main)
        val shown = { list.news.map { it.title } }
        // The first page holds 10 of the 11 news rows.
        frames { shown().size == 10 }
        assertEquals("no video among the articles", 0, shown().count { it.contains("视频") })
        val chips = list.requireView().findViewById<LinearLayout>(R.id.list)
        // More than one child means chips loaded from the server have been added.
        frames { chips.childCount > 1 }
        (0 until chips.childCount).map { chips.getChildAt(it) as Button }.single { it.text == "新闻" }.performClick()
        frames { shown() == news.take(10) && !list.swipe_refresh.isRefreshing }
        assertEquals("only the chosen chip is red", tints(chips).mapValues { if (it.key == "新闻") red else grey }, tints(chips))
        frames { texts(list.recycle_view).contains(news[0]) }
        // The next page fails: its rows open nothing, and the next scroll asks for that page again.
        failing(list) { scrollDown(list.recycle_view) }
        // Position 10 is the row whose page failed to load.
        val unloaded = list.recycle_view.findViewHolderForAdapterPosition(10)!!.itemView
        generateSequence { shadowOf(main).nextStartedActivity }.count() // what the start opened
        unloaded.performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        scrollDown(list.recycle_view)
        frames { shown().size == 11 }
        assertEquals(news, shown())

        // The listener is private, so a pull is run by calling it directly.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(list.swipe_refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh starts again from the first page of 10.
        frames { shown().size == 10 && !list.swipe_refresh.isRefreshing }
        scrollDown(list.recycle_view)
        frames { shown().size == 11 }
        assertEquals(news, shown())

        val inner = fragment<UserArticFragment>(main).requireView()
        inner.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        jump(inner.findViewById(R.id.view_page), 1)
        val videos = fragment<videoFragment>(main)
        frames { videos.news.map { it.title } == videoTitles.take(10) }
        val videoChips = videos.requireView().findViewById<LinearLayout>(R.id.list)
        frames { videoChips.childCount > 1 }
        // The leading space in " 全部" is part of the chip's text.
        assertEquals("only 全部 is red", tints(videoChips).mapValues { if (it.key == " 全部") red else grey }, tints(videoChips))
        failing(videos) { scrollDown(videos.recycle_view) }
        // The unloaded row may reuse a view holder, but it must not show any of this test's
        // titles.
        assertEquals("rows not loaded show no recycled video", listOf<String>(), texts(videos.recycle_view.findViewHolderForAdapterPosition(10)!!.itemView).filter { kw in it })
        scrollDown(videos.recycle_view)
        // After the failed request is asked again, all 11 videos are listed in order.
        frames { videos.news.map { it.title } == videoTitles }
        (pull.get(videos.swipe_refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        frames { videos.news.size == 10 && !videos.swipe_refresh.isRefreshing }
        scrollDown(videos.recycle_view)
        frames { videos.news.map { it.title } == videoTitles }
    }
}
