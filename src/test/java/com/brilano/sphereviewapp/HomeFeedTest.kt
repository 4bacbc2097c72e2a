/*
 * Exercises the home feed pager, the panorama viewer, like and collect, the share sheets and the
 * find page against a stub server whose store the tests edit directly. Before each test it adds
 * six picked panoramas owned by a user of its own, and afterwards removes everything tied to that
 * user, always under the store's lock because the server uses the same store. Tests reach the feed
 * by building MainActivity and taking the ViewPager2 of NewHomeFragment. They find bound pages by
 * their position tag and read private fragment and view fields by reflection. Server effects such
 * as like counts and collects are asserted on the store objects themselves.
 */
package com.brilano.sphereviewapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.SphereView.GLPanorama
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.HomeFragment
import com.brilano.sphereviewapp.fragment.TestSphereViewFragment
import com.brilano.sphereviewapp.fragment._new.NewHomeFragment
import com.brilano.sphereviewapp.fragment.find.FindWebViewActivity
import com.brilano.sphereviewapp.fragment.newsPageFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import java.time.Duration

/** The home feed, the viewer, like and collect, and sharing. */
class HomeFeedTest : AppTest() {
    /**
     * Serves both as this class's stub username and as the key logIn uses to fetch its token.
     */
    private val phone = "13900001515"
    /**
     * The toast expected when a WeChat share button finds no usable client.
     */
    private val notInstalled = "没有检测到微信或者微信版本过低"
    /**
     * The toast expected when a Weibo share result comes back with no client installed.
     */
    private val weiboFailed = "分享失败:no Weibo client is installed"
    private lateinit var me: Store.User
    private lateinit var mine: List<Store.Pano>

    /** Six picked panoramas of a user of this class, newest first in the feed; removed afterwards. */
    @Before
    fun addMyPicks() {
        val store = server.store
        synchronized(store) {
            // Ids come from the store's shared counter, so they cannot collide with ids made by
            // other classes or by the server.
            me = Store.User().apply { user_id = store.ids.incrementAndGet(); username = phone; password = "123456"; nickname = "HomeFeed" }
            store.users.add(me)
            mine = (1..6).map { i ->
                Store.Pano().apply {
                    pano_id = store.ids.incrementAndGet(); user_id = me.user_id; pano_name = "HF全景$i"; tag_id = "HF甲,HF乙"
                    // The 64x32 background size is what the viewer's ball bitmap is later checked
                    // against.
                    background = "/files/gen/64x32/00ff0$i.png"; icon_src = "/files/gen/16x16/00ff0$i.png"; ispicking = 1; seecount = 7
                }
            }.reversed()
            store.panos.addAll(mine)
        }
    }

    @After
    fun removeMyPicks() {
        val store = server.store
        synchronized(store) {
            store.panos.removeAll(mine)
            // Likes, collects and tokens are cleared by user id so that counts seen by later tests
            // start clean; the tokens map holds user ids as its values.
            store.likes.removeIf { it.user_id == me.user_id }
            store.collects.removeIf { it.user_id == me.user_id }
            store.tokens.values.removeIf { it == me.user_id }
            store.users.remove(me)
        }
    }

    /**
     * commit rather than apply, so the token is stored before any activity built afterwards reads
     * it.
     */
    private fun logIn() = prefs.edit().putString("TOKEN", server.tokenOf(phone)).commit()

    private fun feed(): Pair<MainActivity, ViewPager2> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.fragments.single { it is NewHomeFragment }
        return main to home.requireView().findViewById(R.id.view_page)
    }

    /** The bound page at [position], after letting the pager lay out. */
    private fun page(pager: ViewPager2, position: Int): View? {
        // Advances the main looper by 50 ms so the pager can lay out and bind before the lookup;
        // returns null while that position is not bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Finds the page by a tag equal to its position as a string, so the adapter must set that
        // tag when it binds.
        return pager.findViewWithTag("$position")
    }

    private fun toastAfter(action: () -> Unit): String {
        // Compares the toast count rather than the latest text, so a stale toast with the same
        // text cannot satisfy the wait.
        val before = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The cast is unchecked, so a wrong type shows up only where the value is used.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun feedShowsPicksLoadsMoreAndHandsTheSelectedPageItsPanorama() {
        // Expected feed order: only picked and shown panoramas, highest pano_id first.
        val picks = synchronized(server.store) { server.store.panos.filter { it.ispicking == 1 && it.is_show_pano == 1 }.sortedByDescending { it.pano_id } }
        val (main, pager) = feed()
        waitFor { pager.adapter!!.itemCount == picks.size && page(pager, 0) != null }
        assertTrue(texts(page(pager, 0)!!).containsAll(listOf(mine[0].pano_name, "HomeFeed", "阅读数：7", "HF甲", "HF乙")))

        // A swipe from page 4 selects page 5 once it is on screen; it is within 5 of the 10 loaded, so page 2 is fetched.
        pager.setCurrentItem(4, false)
        waitFor { page(pager, 4) != null }
        pager.beginFakeDrag()
        // Dragging by 0.6 of the pager's height, more than half a page, makes the pager settle on
        // the next page.
        pager.fakeDragBy(-0.6f * pager.height)
        pager.endFakeDrag()
        waitFor { pager.currentItem == 5 && page(pager, 5) != null }
        val home = main.supportFragmentManager.fragments.single { it is NewHomeFragment }
        val content = page(pager, 5)!!.findViewById<ConstraintLayout>(R.id.content_view)
        // The fragment owns one GLPanorama and moves it into the selected page, where it must sit
        // as the first child of that page's content view.
        val panorama = field<GLPanorama>(home, "panorama")
        assertSame(content, panorama.parent)
        assertSame(panorama, content.getChildAt(0))
        val ball = field<Any>(panorama, "mBall")
        // The ball's bitmap is the page's background decoded, so 64 by 32 confirms that the newly
        // selected page's image was loaded.
        waitFor { field<Bitmap>(ball, "image").width == 64 }
        assertEquals(32, field<Bitmap>(ball, "image").height)

        val last = picks.size - 1
        // Waiting until datas holds every pick shows that paging has fetched them all before the
        // jump to the last page.
        waitFor { field<List<*>>(home, "datas").size == picks.size }
        pager.setCurrentItem(last, false)
        waitFor { page(pager, last)?.let { texts(it).contains(picks[last].pano_name) } == true }
    }

    @Test
    fun likeAndCollectFromTheFeedAreCountedByTheServer() {
        logIn()
        val (_, pager) = feed()
        waitFor { page(pager, 0) != null }
        val first = page(pager, 0)!!
        assertEquals("已经点赞", toastAfter { first.findViewById<Button>(R.id.praise_btn).performClick() })
        // mine[0] is the same object the server mutates, so its praise count can be asserted
        // directly.
        assertEquals(1, mine[0].praisecount)
        assertEquals("已经收藏", toastAfter { first.findViewById<Button>(R.id.like_btn).performClick() })
        assertTrue(server.store.collects.any { it.user_id == me.user_id && it.pano_id == mine[0].pano_id })
    }

    @Test
    fun playOpensTheViewerWhoseBridgeShowsItsButtonsAndLikeAndCollectReachTheServer() {
        logIn()
        val (main, pager) = feed()
        waitFor { page(pager, 0) != null }
        page(pager, 0)!!.findViewById<Button>(R.id.play_btn).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val viewer = Robolectric.buildActivity(SphereWebViewActivity::class.java, intent).setup().get()
        // The SDK WebView wraps a platform WebView as its first child; the shadow of that inner
        // view records the loaded URL and the registered JavaScript interfaces.
        val web = viewer.findViewById<ConstraintLayout>(R.id.view).findViewById<View>(R.id.webview) as com.tencent.smtt.sdk.WebView
        val platform = web.getChildAt(0) as android.webkit.WebView
        // The viewer loads Constraint.panoUrl followed by the pano id of the played page.
        assertEquals(Constraint.panoUrl + mine[0].pano_id, shadowOf(platform).lastLoadedUrl)

        val praise = viewer.findViewById<Button>(R.id.praise_btn)
        // The like and share buttons stay hidden until the page reports start_loading through the
        // Android bridge.
        assertFalse(praise.isShown)
        (shadowOf(platform).getJavascriptInterface("Android") as SphereWebViewActivity.JsToJava).tellPath("start_loading")
        settle(100)
        assertTrue(praise.isShown && viewer.findViewById<Button>(R.id.share_btn).isShown)
        assertEquals("已经点赞", toastAfter { praise.performClick() })
        assertEquals("已经收藏", toastAfter { viewer.findViewById<Button>(R.id.like_btn).performClick() })
        assertEquals(1, mine[0].praisecount)
        assertTrue(server.store.collects.any { it.user_id == me.user_id && it.pano_id == mine[0].pano_id })
    }

    @Test
    fun loggedOutLikeAndCollectAskToLogInAndReachNoServer() {
        // With no token stored, the app treats the user as logged out.
        prefs.edit().remove("TOKEN").commit()
        val (_, pager) = feed()
        waitFor { page(pager, 0) != null }
        assertEquals("请在个人中心登陆", toastAfter { page(pager, 0)!!.findViewById<Button>(R.id.praise_btn).performClick() })
        // The viewer is built directly from a url extra, without going through the feed.
        val intent = Intent(app, SphereWebViewActivity::class.java).putExtra("url", Constraint.panoUrl + mine[0].pano_id)
        val viewer = Robolectric.buildActivity(SphereWebViewActivity::class.java, intent).setup().get()
        assertEquals("请在个人中心登陆", toastAfter { viewer.findViewById<Button>(R.id.like_btn).performClick() })
        // Gives any request the click might have sent time to reach the store before the counts
        // are checked.
        settle(300)
        assertEquals(0, mine[0].praisecount)
        assertFalse(server.store.collects.any { it.pano_id == mine[0].pano_id })
    }

    @Test
    fun viewerOfAPageWithoutAPanoramaNumberLikesAndCollectsNothing() {
        logIn()
        // The URL ends in a page name rather than a panorama number.
        val intent = Intent(app, SphereWebViewActivity::class.java).putExtra("url", "https://view.vrpano.example/#/panoview/Articalpage")
        val viewer = Robolectric.buildActivity(SphereWebViewActivity::class.java, intent).setup().get()
        val platform = viewer.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webview).getChildAt(0) as android.webkit.WebView
        (shadowOf(platform).getJavascriptInterface("Android") as SphereWebViewActivity.JsToJava).tellPath("start_loading")
        settle(100)
        val before = ShadowToast.shownToastCount()
        viewer.findViewById<Button>(R.id.praise_btn).performClick()
        viewer.findViewById<Button>(R.id.like_btn).performClick()
        settle(300)
        // An unchanged toast count shows that neither button produced any message.
        assertEquals(before, ShadowToast.shownToastCount())
        assertFalse(server.store.collects.any { it.user_id == me.user_id })
    }

    @Test
    fun mainShareSheetSharesToWeChatWithTheIconAndToWeiboWithoutANewsPagesCover() {
        val (main, pager) = feed()
        // A news-page share with a cover the server does not serve is started first, so the later
        // home share shows whether its sheet keeps that earlier cover.
        main.findViewById<View>(R.id.main_tab_news).performClick()
        val news = main.supportFragmentManager.fragments.single { it is newsPageFragment }.requireView()
        val bridge = shadowOf(news.findViewById<android.webkit.WebView>(R.id.web_view)).getJavascriptInterface("Android") as newsPageFragment.JsToJava
        // The bridge takes a JSON share command carrying a title, a URL and a cover URL.
        bridge.share("{\"cmd\":\"share\",\"title\":\"HF文章\",\"url\":\"${server.url()}/webapp/#/news/7\",\"cover\":\"${server.url()}/files/none.png\"}")
        main.findViewById<Button>(R.id.share_wechat).performClick()
        main.findViewById<View>(R.id.main_tab_home).performClick()
        waitFor { page(pager, 0) != null }
        page(pager, 0)!!.findViewById<Button>(R.id.share_btn3).performClick()
        // Tapping the page's share button opens the main activity's share sheet.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.alert_view).visibility)
        assertEquals(notInstalled, toastAfter { main.findViewById<Button>(R.id.share_wechat).performClick() })
        main.findViewById<Button>(R.id.share_weibo).performClick()
        // Feeds back the result with request code 1, the code this test treats as the Weibo
        // share's return.
        assertEquals(weiboFailed, toastAfter { shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, Intent()) })
    }

    @Test
    fun viewerSharesToMomentsWithTheIconAndUnknownPanoramasShareNothing() {
        val intent = Intent(app, SphereWebViewActivity::class.java).putExtra("url", Constraint.panoUrl + mine[0].pano_id)
        val viewer = Robolectric.buildActivity(SphereWebViewActivity::class.java, intent).setup().get()
        viewer.findViewById<Button>(R.id.share_btn).performClick()
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.alert_view).visibility)
        // The sheet's z must exceed the share button's z, or the viewer's buttons would draw over
        // it.
        assertTrue("the sheet is above the viewer's buttons", viewer.findViewById<View>(R.id.alert_view).z > viewer.findViewById<View>(R.id.share_btn).z)
        assertEquals(notInstalled, toastAfter { viewer.findViewById<Button>(R.id.share_monent).performClick() })

        // Id 999999 is not in the store, so the clicks below must show no toast at all.
        val unknown = Intent(app, SphereWebViewActivity::class.java).putExtra("url", Constraint.panoUrl + "999999")
        val other = Robolectric.buildActivity(SphereWebViewActivity::class.java, unknown).setup().get()
        val before = ShadowToast.shownToastCount()
        other.findViewById<Button>(R.id.share_btn).performClick()
        other.findViewById<Button>(R.id.share_wechat).performClick()
        settle(1500)
        assertEquals(before, ShadowToast.shownToastCount())
    }

    @Test
    fun findPageSharesWithItsCoverAndReportsAFailedCoverDownload() {
        val find = Robolectric.buildActivity(FindWebViewActivity::class.java, Intent().putExtra("url", "https://editor.panorama-site.example/webapp/#/find")).setup().get()
        val platform = find.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webview).getChildAt(0) as android.webkit.WebView
        val bridge = shadowOf(platform).getJavascriptInterface("Android") as FindWebViewActivity.JsToJava
        // Sends a share command with the given cover through the find page's bridge, then settles
        // for 100 ms.
        val share = { cover: String -> bridge.share("{\"cmd\":\"share\",\"title\":\"HF文章\",\"url\":\"${server.url()}/webapp/#/news/7\",\"cover\":\"$cover\"}"); settle(100) }
        share(server.url() + "/files/gen/32x32/0000ff.png")
        assertEquals(View.VISIBLE, find.findViewById<View>(R.id.alert_view).visibility)
        assertEquals(notInstalled, toastAfter { find.findViewById<Button>(R.id.share_wechat).performClick() })
        share(server.url() + "/files/gen/32x32/0000ff.png")
        find.findViewById<Button>(R.id.share_weibo).performClick()
        settle(1000)
        assertEquals(weiboFailed, toastAfter { shadowOf(find).callOnActivityResult(1, Activity.RESULT_OK, Intent()) })

        // The server does not serve this path, so preparing the share reports the failed cover
        // download.
        share(server.url() + "/files/none.png")
        assertEquals("分享中出错，封面下载失败。", toastAfter { find.findViewById<Button>(R.id.share_weibo).performClick() })
    }

    /**
     * Visits pages 1 to 3, so that their holders are used again, then jumps to page 11, past the 10 loaded picks,
     * while the next page's request fails ([failed] tells when it has): page 11 shows no pick and its praise button
     * does nothing; selecting page 12 asks for the failed page again, which fills it.
     */
    private fun pagesPastTheLoadedPicks(pager: ViewPager2, failed: () -> Boolean) {
        // Same order as the feed: picked and shown, highest id first.
        val picks = synchronized(server.store) { server.store.panos.filter { it.ispicking == 1 && it.is_show_pano == 1 }.sortedByDescending { it.pano_id } }
        waitFor { pager.adapter!!.itemCount == picks.size && page(pager, 0) != null }
        (1..3).forEach { pager.setCurrentItem(it, false); waitFor { page(pager, it) != null } }
        serverDown {
            pager.setCurrentItem(11, false)
            // Waits both for page 11 to be bound and for the caller's flag, which marks the failed
            // next-page request.
            waitFor { page(pager, 11) != null && failed() }
        }
        val shown = page(pager, 11)!!
        // No pick's name on page 11 shows that the holder was emptied, not left with an older
        // binding.
        assertTrue(picks.none { it.pano_name in texts(shown) })
        shown.findViewById<Button>(R.id.praise_btn).performClick()
        pager.setCurrentItem(12, false)
        // picks[12] arrives only with the next page, so its name proves that the failed request
        // was made again.
        waitFor { page(pager, 12)?.let { texts(it).contains(picks[12].pano_name) } == true }
    }

    @Test
    fun pagesPastTheLoadedPicksShowNoOldPickAndAFailedPageIsAskedForAgain() {
        val (main, pager) = feed()
        val home = main.supportFragmentManager.fragments.single { it is NewHomeFragment } as NewHomeFragment
        // NewHomeFragment exposes isLoadingMore directly; the older fragment below has its field
        // read by reflection.
        pagesPastTheLoadedPicks(pager) { home.isLoadingMore }

        val older = TestSphereViewFragment()
        // Hosts TestSphereViewFragment in a bare AppCompatActivity's content view, so the same
        // helper can drive its vp pager.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, older).commitNow()
        pagesPastTheLoadedPicks(older.requireView().findViewById(R.id.vp)) { field(older, "isLoadingMore") }
    }

    @Test
    fun theOlderHomeListShowsItsSixteenItemsOnceWhenItsViewIsMadeAgain() {
        val home = HomeFragment()
        val fragments = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().supportFragmentManager
        fragments.beginTransaction().add(android.R.id.content, home).commitNow()
        // Detaching and attaching again recreates the fragment's view; the count of 16 shows that
        // the list was not appended to a second time.
        fragments.beginTransaction().detach(home).commitNow()
        fragments.beginTransaction().attach(home).commitNow()
        assertEquals(16, home.datas.size)
    }
}
