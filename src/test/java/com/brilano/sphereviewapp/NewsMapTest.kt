/*
 * Drives the main screen's news and map tabs, the find page and the article preview under
 * Robolectric, reaching each screen's embedded WebView and its "Android" JavaScript bridge through
 * shadows and calling the bridge methods a page script would call. A test that needs a signed-in
 * user first stores a token from the server with login. It then checks the URL the WebView loaded,
 * the access_token cookie set for that site's domain, and the intents the screen starts. The
 * helpers main, tab and started cover the steps every test repeats: build the main screen and
 * clear its start-up intents, click a tab and take its single fragment, and take the next intent a
 * screen started. The last tests check that progress bars finish and that tearing a screen down
 * while it loads throws nothing.
 */
package com.brilano.sphereviewapp

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.NewAuthorDetailActivity
import com.brilano.sphereviewapp.Activity._new.NewNewsPreviewActivity
import com.brilano.sphereviewapp.fragment.LoginFragment
import com.brilano.sphereviewapp.fragment._new.map.SphereMapFragment
import com.brilano.sphereviewapp.fragment.find.FindWebViewActivity
import com.brilano.sphereviewapp.fragment.newsPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The news and map tabs, find pages, the article preview. */
class NewsMapTest : AppTest() {

    /**
     * The toast text each share test waits for after a button in the share sheet is tapped;
     * ShadowToast keeps the latest toast, so the wait compares against it.
     */
    private val notInstalled = "没有检测到微信或者微信版本过低"

    /** The main screen, with its own start-up permission request taken off the started list. */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        // nextStartedActivity removes the intent it returns, so this loop empties the queue; later
        // checks then see only intents that the test's own actions started.
        while (shadowOf(it).nextStartedActivity != null) continue
    }

    /**
     * Clicks the tab view, lets queued work run for 200 ms, then returns the one fragment of type
     * T. single() throws if the tab shows no such fragment or more than one, so a duplicated
     * fragment fails the test here. reified is what lets filterIsInstance use T.
     */
    private inline fun <reified T : Fragment> tab(main: MainActivity, id: Int): T {
        main.findViewById<View>(id).performClick()
        settle(200)
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * Returns the next intent the activity started, waiting until there is one.
     */
    private fun started(from: android.app.Activity): Intent {
        // peek leaves the intent queued so the condition can be checked again and again;
        // nextStartedActivity below then removes it, so two calls in a row return two different
        // intents.
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    /**
     * A minimal request for shouldOverrideUrlLoading: a GET on the main frame with a gesture, no
     * redirect and no headers, so only the URL differs between calls.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /**
     * commit() writes synchronously, so a screen built right after reads the token; the token is
     * returned for the cookie check.
     */
    private fun login(phone: String): String {
        val token = server.tokenOf(phone)
        prefs.edit().putString("TOKEN", token).commit()
        return token
    }

    @Test
    fun newsTabLoadsTheFindPageWithTheTokenAndItsBridgeOpensPagesAuthorsAndTheShareSheet() {
        val token = login("13800000001")
        val main = main()
        val news = tab<newsPageFragment>(main, R.id.main_tab_news)
        val web = news.requireView().findViewById<WebView>(R.id.web_view)
        assertEquals("https://editor.panorama-news.example/webapp/#/news", shadowOf(web).lastLoadedUrl)
        assertEquals("UserAccount=access_token=$token", CookieManager.getInstance().getCookie(".panorama-news.example"))
        val bridge = shadowOf(web).getJavascriptInterface("Android") as newsPageFragment.JsToJava

        // The page passes a path only; the bridge puts it after the webapp base and '#', so
        // /news/12 becomes .../webapp/#/news/12.
        bridge.jumpNewWindow("/news/12")
        val find = started(main)
        assertEquals(FindWebViewActivity::class.java.name, find.component!!.className)
        assertEquals("https://editor.panorama-news.example/webapp/#/news/12", find.getStringExtra("url"))

        // A numeric author id is passed on as an int extra: "2" arrives as userID 2.
        bridge.authorDetail("2")
        val author = started(main)
        assertEquals(NewAuthorDetailActivity::class.java.name, author.component!!.className)
        assertEquals(2, author.getIntExtra("userID", -1))
        // An id that is not a number starts nothing, so after the settle the queue of started
        // intents is still empty.
        bridge.authorDetail("abc")
        settle(100)
        assertNull(shadowOf(main).nextStartedActivity)

        val sheet = main.findViewById<View>(R.id.alert_view)
        // A share message is split on '|' into a command, the page URL and a title. With two parts
        // the sheet stays hidden; the call below adds a third part and the sheet shows.
        bridge.webviewShare("shareArtical|https://editor.panorama-news.example/webapp/#/Articalpage")
        settle(100)
        assertTrue("a message without a title fills no sheet", sheet.visibility != View.VISIBLE)
        bridge.webviewShare("shareArtical|https://editor.panorama-news.example/webapp/#/Articalpage|海口")
        settle(100)
        assertEquals(View.VISIBLE, sheet.visibility)
        // In this environment, tapping a share target in the sheet ends in the notInstalled toast.
        main.findViewById<Button>(R.id.share_wechat).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == notInstalled }
    }

    @Test
    fun newsTabLoggedOutSendsAnEmptyTokenShowsOneLoginCardAndTheBackButtonOnlyOnNumberedPages() {
        val main = main()
        val news = tab<newsPageFragment>(main, R.id.main_tab_news)
        val web = news.requireView().findViewById<WebView>(R.id.web_view)
        // Logged out, the cookie is still set, with nothing after "access_token=".
        assertEquals("UserAccount=access_token=", CookieManager.getInstance().getCookie(".panorama-news.example"))
        val bridge = shadowOf(web).getJavascriptInterface("Android") as newsPageFragment.JsToJava
        // Two login calls from the page, each followed by a settle, must leave one LoginFragment
        // and one visible card, not a stack of two.
        bridge.login("")
        settle(200)
        bridge.login("")
        settle(200)
        assertEquals(1, main.supportFragmentManager.fragments.count { it is LoginFragment })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.card_container).visibility)

        val back = news.requireView().findViewById<Button>(R.id.left_btn)
        // A path deeper than the news list shows the back button; the list path itself hides it
        // again as INVISIBLE, not GONE.
        bridge.tellPath("https://editor.panorama-news.example/webapp/#/news/12")
        settle(100)
        assertEquals(View.VISIBLE, back.visibility)
        bridge.tellPath("https://editor.panorama-news.example/webapp/#/news")
        settle(100)
        assertEquals(View.INVISIBLE, back.visibility)
    }

    @Test
    fun mapTabLoadsTheMapOpensPanoramasAndFindPagesAndItsBackButtonGoesBack() {
        val token = login("13800000002")
        val main = main()
        val map = tab<SphereMapFragment>(main, R.id.main_tab_map)
        val web = map.requireView().findViewById<WebView>(R.id.web_view)
        assertEquals("https://www.panomap-site.example/panomap", shadowOf(web).lastLoadedUrl)
        assertEquals("UserAccount=access_token=$token", CookieManager.getInstance().getCookie(".panomap-site.example"))
        val bridge = shadowOf(web).getJavascriptInterface("Android") as SphereMapFragment.JsToJava

        bridge.jumpNewWindow("/pano/3")
        val find = started(main)
        assertEquals(FindWebViewActivity::class.java.name, find.component!!.className)
        // Paths from the map bridge are joined onto the editor host's webapp, not onto the map's
        // www host.
        assertEquals("https://editor.panomap-site.example/webapp/#/pano/3", find.getStringExtra("url"))

        val client = shadowOf(web).webViewClient
        // A link inside the map site returns false, so the WebView goes on loading it itself. A
        // panoview link returns true and is passed unchanged to SphereWebViewActivity.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://www.panomap-site.example/panomap/area")))
        val pano = "https://view.vrpano.example/#/panoview/5"
        assertTrue(client.shouldOverrideUrlLoading(web, link(pano)))
        val viewer = started(main)
        assertEquals(SphereWebViewActivity::class.java.name, viewer.component!!.className)
        assertEquals(pano, viewer.getStringExtra("url"))

        // Two history entries give the WebView a page to go back to. The back button must call
        // goBack exactly once and land on the first entry.
        shadowOf(web).pushEntryToHistory("https://www.panomap-site.example/panomap")
        shadowOf(web).pushEntryToHistory("https://www.panomap-site.example/panomap/7")
        bridge.tellPath("https://www.panomap-site.example/panomap/7")
        settle(100)
        val back = map.requireView().findViewById<Button>(R.id.left_btn)
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals("https://www.panomap-site.example/panomap", web.originalUrl)
    }

    @Test
    fun findPageLoadsItsUrlWithTheTokenOpensSubPagesAndPanoramasSharesAndGoesBack() {
        val token = login("13800000003")
        val url = "https://editor.panorama-site.example/webapp/#/news/9"
        val find = Robolectric.buildActivity(FindWebViewActivity::class.java, Intent(app, FindWebViewActivity::class.java).putExtra("url", url)).setup().get()
        // The layout holds the SDK's WebView wrapper; its first child is the platform WebView that
        // the shadows can inspect.
        val web = find.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webview).getChildAt(0) as WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals("no plain-HTTP script in a secure page", WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.settings.mixedContentMode)
        assertEquals("UserAccount=access_token=$token", CookieManager.getInstance().getCookie(".panorama-site.example"))
        // A title the page reports through the chrome client is copied into the title bar.
        shadowOf(web).webChromeClient.onReceivedTitle(web, "三亚湾日落")
        settle(100)
        val titleBar = find.findViewById<TitleBar>(R.id.title_bar)
        assertTrue(texts(titleBar).contains("三亚湾日落"))

        val bridge = shadowOf(web).getJavascriptInterface("Android") as FindWebViewActivity.JsToJava
        // The find page opens sub-pages as further find pages, on its own site's editor host.
        bridge.jumpNewWindow("/author/2")
        val sub = started(find)
        assertEquals(FindWebViewActivity::class.java.name, sub.component!!.className)
        assertEquals("https://editor.panorama-site.example/webapp/#/author/2", sub.getStringExtra("url"))
        val pano = "https://view.vrpano.example/#/panoview/8"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link(pano)))
        assertEquals(pano, started(find).getStringExtra("url"))

        bridge.webviewShare("shareArtical|https://editor.panorama-site.example/webapp/#/Articalpage|三亚")
        settle(100)
        assertEquals(View.VISIBLE, find.findViewById<View>(R.id.alert_view).visibility)
        find.findViewById<Button>(R.id.share_wxcircle).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == notInstalled }

        // The title bar's first child acts as the back control, and clicking it finishes the
        // activity.
        titleBar.getChildAt(0).performClick()
        assertTrue(find.isFinishing)
    }

    @Test
    fun newsAndMapTabsFinishTheirBarOnTheUiThreadAndLeavingThemBeforeTheyLoadCrashesNothing() = noCrashes {
        val tabs = listOf(R.id.main_tab_news to newsPageFragment::class.java, R.id.main_tab_map to SphereMapFragment::class.java)
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        for ((id, type) in tabs) {
            // Uses the Class-based tab overload because the fragment type comes from the list at
            // run time.
            val page = tab(controller.get(), id, type)
            val web = page.requireView().findViewById<WebView>(R.id.web_view)
            finish(web, page.requireView().findViewById(R.id.progress_bar))
        }
        // The first screen is torn down only after both tabs have finished their bars.
        controller.pause().stop().destroy()

        // On a second main screen, both tabs are opened, a news reload starts, and the screen is
        // destroyed before the settle lets loading go on. The client captured earlier then gets
        // onPageFinished for a page whose screen is gone, which must throw nothing inside
        // noCrashes.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val pages = tabs.map { (id, type) -> tab(controller.get(), id, type) }
        val web = pages[0].requireView().findViewById<WebView>(R.id.web_view)
        val client = shadowOf(web).webViewClient
        (pages[0] as newsPageFragment).reloadWeb()
        controller.pause().stop().destroy()
        settle(300)
        client.onPageFinished(web, "https://editor.panorama-news.example/webapp/#/news")
    }

    /**
     * Non-reified twin of the tab helper, for callers that hold the fragment type as a Class
     * value, as the loop over tabs does.
     */
    private fun tab(main: MainActivity, id: Int, type: Class<out Fragment>): Fragment {
        main.findViewById<View>(id).performClick()
        settle(200)
        return main.supportFragmentManager.fragments.single { type.isInstance(it) }
    }

    @Test
    fun findPageAndArticlePreviewFinishTheirBarOnTheUiThreadAndThePreviewsBarStopsWhenItCloses() {
        val find = Robolectric.buildActivity(FindWebViewActivity::class.java, Intent(app, FindWebViewActivity::class.java).putExtra("url", "https://editor.panorama-site.example/webapp/#/news/9")).setup().get()
        val page = find.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webview).getChildAt(0) as WebView
        finish(page, find.findViewById(R.id.progress_bar))

        // Article ids are appended to this base: 101 is loaded at launch, and 102 and 103 are
        // followed below.
        val url = "https://editor.newsapp.example/webapp/#/news/"
        val controller = Robolectric.buildActivity(NewNewsPreviewActivity::class.java, Intent(app, NewNewsPreviewActivity::class.java).putExtra("url", url + 101)).setup()
        val web = controller.get().findViewById<com.tencent.smtt.sdk.WebView>(R.id.web_view).getChildAt(0) as WebView
        val bar = controller.get().findViewById<ProgressBar>(R.id.progress_bar)
        val bridge = shadowOf(web).getJavascriptInterface("Android") as NewNewsPreviewActivity.JsToJava
        finish(web, bar)

        // Two links followed, then the screen closed before the second page loads.
        bridge.open(url + 102)
        // The second open replaces the first before that page finishes.
        bridge.open(url + 103)
        // Waits until the bar has moved past 3, so the screen is closed while a load is under way.
        frames { bar.progress > 3 }
        controller.pause().stop().destroy()
        settle(50)
        // Progress is sampled 50 ms after destroy and must be unchanged 300 ms later, so nothing
        // keeps moving the bar of a closed screen.
        val at = bar.progress
        settle(300)
        assertEquals(at, bar.progress)
    }

    @Test
    fun articlePreviewLoadsThePageFollowsOpenAndDialsWhetherOrNotCallsArePermitted() {
        login("13800000001")
        val url = "https://editor.newsapp.example/webapp/#/news/101"
        val controller = Robolectric.buildActivity(NewNewsPreviewActivity::class.java, Intent(app, NewNewsPreviewActivity::class.java).putExtra("url", url)).setup()
        val preview = controller.get()
        val web = preview.findViewById<com.tencent.smtt.sdk.WebView>(R.id.web_view).getChildAt(0) as WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals("no plain-HTTP script in a secure page", WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.settings.mixedContentMode)
        assertTrue(texts(preview.findViewById(R.id.titlebar)).contains("文章预览"))
        val bridge = shadowOf(web).getJavascriptInterface("Android") as NewNewsPreviewActivity.JsToJava
        // open loads the new URL into the same WebView rather than starting another screen.
        bridge.open("https://editor.newsapp.example/webapp/#/news/102")
        settle(100)
        assertEquals("https://editor.newsapp.example/webapp/#/news/102", shadowOf(web).lastLoadedUrl)

        // Without the permission, phone first asks for CALL_PHONE.
        bridge.phone("10086")
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(preview).lastRequestedPermission.requestedPermissions[0])
        // Request code 1 and a result of -1, the platform's PERMISSION_DENIED, stand for the user
        // saying no.
        preview.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(-1))
        assertEquals("您有未授予的权限，可能影响使用", ShadowToast.getTextOfLatestToast())
        // Even after the refusal the dialler opens, with ACTION_DIAL and a tel: URI of the number.
        val dial = shadowOf(preview).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)

        // With the permission granted too, the page only fills the dialler: the user places the call.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CALL_PHONE)
        // With CALL_PHONE granted, no permission prompt comes first, and the started intent is
        // still ACTION_DIAL.
        bridge.phone("10010")
        val call = shadowOf(preview).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:10010", call.dataString)
    }
}
