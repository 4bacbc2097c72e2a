/*
 * Hosts a map web page in a WebView and bridges it to native screens. onCreateView inflates the
 * layout and offsets the banner by getNativeBarHeight(). initWebView then configures the WebView,
 * registers JsToJava under the name Android, and loads the page after setLoginInfo has written the
 * access-token cookie. After each page finishes, MyWebViewClient injects scripts that hook the
 * page's Vue router, so route changes call back into JsToJava to open other activities, toggle the
 * back button or fill MainActivity's share dialog. A timer-driven progress bar runs from load
 * start until the chrome client reports 100 percent.
 */
package com.brilano.sphereviewapp.fragment._new.map

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.brilano.sphereviewapp.Activity.SphereWebViewActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.BaseFragmet
import com.brilano.sphereviewapp.fragment.Constraint
import com.brilano.sphereviewapp.fragment.find.FindWebViewActivity

import java.util.Timer
import kotlin.concurrent.schedule

class SphereMapFragment : BaseFragmet() {
    private lateinit var _view: View
    private var isWebViewLoadFinish = false
    /**
     * Refreshes the cookie before reloading, so the reloaded request carries the current token.
     */
    fun reload() {
        setLoginInfo()
        webView.reload()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _view = inflater.inflate(R.layout.sphere_map_fragment, container, false)
        // progress_bar must be assigned before initWebView runs, because initWebView calls
        // startProgressBar, which writes to it.
        progress_bar = _view.findViewById(R.id.progress_bar)
        var btn = _view.findViewById<Button>(R.id.left_btn)
        btn.setOnClickListener {
            // Back moves through the WebView's own history; when there is nothing to go back to,
            // the click does nothing.
            if (webView.canGoBack()){
                webView.goBack()
            }
        }
        val constraintLayout = _view.findViewById<ConstraintLayout>(R.id.content_view)
        val navi_banner = _view.findViewById<View>(R.id.nvban)
        val constraintSet = ConstraintSet()
        // ConstraintSet.clone reads each child's id, so any child without one gets a generated id
        // before the set is built.
        constraintLayout.getChildren().forEach {

            if (it.id == View.NO_ID) it.id = View.generateViewId();
        }
        constraintSet.clone(constraintLayout)
        // Pins the banner's top to the parent top with a margin of getNativeBarHeight() pixels.
        constraintSet.connect(navi_banner.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, getNativeBarHeight())
        constraintSet.applyTo(constraintLayout)
        initWebView()
        return _view

    }

    private var right_btn: Button? = null
    private fun initWebView() {
        webView = _view.findViewById<WebView>(R.id.web_view)


        WebView.setWebContentsDebuggingEnabled(true)
        val ws = webView.settings
        ws.javaScriptEnabled = true
        // With multiple windows supported, a window.open call from the page is routed to
        // WebChromeClient.onCreateWindow instead of replacing the current page.
        ws.javaScriptCanOpenWindowsAutomatically = true

        ws.setSupportMultipleWindows(true)
        ws.allowFileAccess = true
        ws.setSupportZoom(true)
        // LOAD_NO_CACHE sends every load to the network.
        ws.cacheMode = WebSettings.LOAD_NO_CACHE
        ws.domStorageEnabled = true
        ws.databaseEnabled = true
        ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.webViewClient = MyWebViewClient()
        // The name "Android" must match the Android.tellPath, Android.webviewShare and
        // Android.jumpNewWindow calls in the injected scripts.
        webView.addJavascriptInterface(JsToJava(), "Android")
        WebView.setWebContentsDebuggingEnabled(true)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Only the report of 100 finishes the bar; intermediate values are ignored and the
                // timer drives the bar instead.
                if (newProgress == 100) {
                    startProgressBar(true)
                }
            }

        }
        loadWeb()
        startProgressBar()
    }

    inner class JsToJava {

        @JavascriptInterface
        fun jumpNewWindow(text: String) {
            println(text)
            requireActivity().runOnUiThread(Runnable {
                val intent = Intent(requireContext(), FindWebViewActivity::class.java)

                // The route path is appended after "#", so a path such as "/Articalpage" becomes
                // the hash route of a fixed web address opened in FindWebViewActivity.
                intent.putExtra("url", "https://editor.panomap-site.example/webapp/#" + text)
                Tools.startActivityForResult(false, requireActivity(), intent)

            })

        }

        @JavascriptInterface
        fun show(text: String) {
            println(text)

        }

        @JavascriptInterface
        fun tellPath(text: String) {
            println("tell--Path....")
            activity?.runOnUiThread {

                // The back button is only shown when the path ends with a digit
                if (text.last().toString().toIntOrNull() != null) {
                    // For example, a URL ending in "?id=42" ends in '2', so the button shows,
                    // while one ending in "/panomap" hides it.
                    requireView().findViewById<Button>(R.id.left_btn).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<Button>(R.id.left_btn).visibility = View.INVISIBLE
                }

            }
        }

        @JavascriptInterface
        fun share(text: String) {
            // The text is parsed by getShareMsg rather than as JSON, and only a cmd of exactly
            // "share" opens the dialog.
            val shareSimple = getShareMsg(text)
            println(shareSimple)
            if (shareSimple.cmd == "share") {
                // The cast runs on the bridge thread before the hop to the UI thread, and it
                // requires the fragment to be hosted by MainActivity.
                val mainActivity = activity as MainActivity
                activity?.runOnUiThread {
                    mainActivity.alertViewShow()
                    mainActivity.setShareWechatTitle(shareSimple.title)
                    mainActivity.setShareWechatUrl(shareSimple.url)
                    mainActivity.setShareWeiboCoverUrl(shareSimple.cover)

                }
            }
        }

        @JavascriptInterface
        fun webviewShare(text: String) {
            // Expected format: "<cmd>|<url>|<title>"
            val split = text.split("|")
            // For "shareArtical|u|T", index 1 is the URL "u" and index 2 is the title "T", and the
            // first part is not checked. A URL or title containing "|" gives more than three
            // parts, and the message is dropped.
            if (split.size == 3) {
                val mainActivity = activity as MainActivity
                activity?.runOnUiThread {
                    mainActivity.alertViewShow()
                    mainActivity.setShareWechatTitle(split[2])
                    mainActivity.setShareWechatUrl(split[1])
                }
            }

        }
    }

    /**
     * Holds the climbing timer so that the finish branch and onDestroyView can cancel it.
     */
    internal var progressBarTimer: Timer? = null;
    internal lateinit var progress_bar: ProgressBar
    /**
     * Passing finished=true completes the bar; the default of false restarts it from zero.
     */
    private fun startProgressBar(finished: Boolean = false) {
        if (finished) {
            requireActivity().runOnUiThread {
                // Cancelling first stops the climbing ticks, so they cannot overwrite the 100 set
                // next.
                progressBarTimer?.cancel()
                progressBarTimer = null;
                progress_bar.progress = 100
                // A separate one-shot timer hides the bar 100 ms later so the full bar stays
                // visible briefly; it uses activity? because the fragment may be detached by then.
                Timer("progress_bar_hide", false).schedule(100) {
                    activity?.runOnUiThread { progress_bar.visibility = View.INVISIBLE }

                }
            }

        } else {
            requireActivity().runOnUiThread {
                progress_bar.progress = 0
                progress_bar.visibility = View.VISIBLE
            }
            // Advances the bar slowly up to 90% until the page reports completion
            progressBarTimer = Timer().also { timer ->
                timer.schedule(0, 16) {
                    requireActivity().runOnUiThread {
                        if (progress_bar.progress < 90) {
                            progress_bar.progress = progress_bar.progress + 1
                        }
                        // A value above 90 is clamped to 90, and the timer is ended.
                        if (progress_bar.progress > 90) {
                            progress_bar.progress = 90
                            progressBarTimer?.cancel()
                            progressBarTimer = null;


                        }
                    }
                }
            }


        }

    }

    private fun loadWeb() {

        // The cookie must be in CookieManager before loadUrl, so the first request already sends
        // it.
        setLoginInfo()
        webView.loadUrl("https://www.panomap-site.example/panomap")

    }


    internal lateinit var webView: WebView
    inner class MyWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Stays false while a load is running and becomes true in onPageFinished.
            isWebViewLoadFinish = false
        }

        /**
         * Runs for every finished load, including reloads, so the scripts are injected again each
         * time. Both scripts expect a root element #app that carries a Vue instance.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            isWebViewLoadFinish = true

            // Reports route changes to the app and hooks the article share button
            val js = "javascript:" + """
                       document.querySelector("#app").__vue__.${'$'}watch('${'$'}route', function (to, from) {
         console.log(to.path)
         console.log("-->")
         let path = to.path
         if (path === "/Articalpage") {

            console.log(window.location.href)
            var articalTitle = document.querySelector(".articalTitle")
            console.log(articalTitle)
            Android.tellPath(window.location.href);

            let btn = document.querySelector("#shareBtn");
            if (btn != undefined) {
               btn.onclick = function () {
                  let url = window.location.href;
                  let title = "" + document.querySelector(".articalTitle").innerHTML;
                  Android.webviewShare("shareArtical|" + url + "|" + title)
                 }
               }

            } else {
               Android.tellPath(window.location.href);
            }
         })
                """
            // evaluateJavascript runs the script in the current page, and the callback receives
            // the script's result as a JSON string and only logs it.
            webView.evaluateJavascript(js, object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    println(value)
                }
            })

            // Hands every in-page navigation over to the app
            val routerJs = "javascript:" + """
               document.querySelector("#app").__vue__.${'$'}router.beforeEach((to , frome , next )=>{
                console.log( to.fullPath )
                Android.jumpNewWindow( to.fullPath )
            })
            
                """
            // The guard forwards to.fullPath, for example "/Articalpage?id=3", to jumpNewWindow,
            // which opens it in FindWebViewActivity.
            webView.evaluateJavascript(routerJs, object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    println(value)
                }
            })


        }


        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Only requests that have a host and whose URL contains Constraint.urlBlock are taken
            // over; returning true stops this WebView from loading them, and false lets it load
            // every other URL itself.
            if (request?.url?.host != null && request.url.toString().contains(Constraint.urlBlock)) {
                println("shouldOverrideUrlLoading " + request.url.toString())
                val intent = Intent(context, SphereWebViewActivity::class.java)

                intent.putExtra("url", request.url.toString())
                requireActivity().runOnUiThread(Runnable {
                    Tools.jumpToOtherAcitvity(false, requireActivity(), intent)
                })
               return  true
            }
            return false
        }

    }

    /**
     * Rewrites the UserAccount cookie from getTOKEN() on each call; a null or empty token yields
     * "UserAccount=access_token=" with an empty value rather than removing the cookie.
     */
    fun setLoginInfo() {
        var accessToken = ""
        if (getTOKEN()?.isNullOrEmpty() == false) {
            accessToken = getTOKEN()!!
        }
        var userAccount = "access_token=${accessToken}"
        // The leading dot makes this a domain cookie, sent to the domain and its subdomains.
        CookieManager.getInstance().setCookie(".panomap-site.example", "UserAccount=${userAccount}")
        val instance = CookieManager.getInstance()
        // Accepting third-party cookies lets content from other origins loaded in this WebView set
        // and send cookies.
        instance.setAcceptThirdPartyCookies(webView, true)
    }


    /**
     * Carries the fields of a share message; getShareMsg always sets code to 0.
     */
    data class SimpleShare(
        var code: Int = 0,
        val cmd: String = "",
        val title: String = "",
        val url: String = "",
        val cover: String = ""
    ) {
        /**
         * Lets Fuel turn a response body into a SimpleShare with Gson.
         */
        class Deserializer : ResponseDeserializable<SimpleShare> {
            override fun deserialize(content: String): SimpleShare {
                return Gson().fromJson(content, SimpleShare::class.java)
            }
        }
    }

    /**
     * Pulls each field out of a JSON-like string with regular expressions instead of a JSON
     * parser; a key that is not found yields "".
     */
    fun getShareMsg(text: String): SimpleShare {
        // Removing backslashes and quotes turns {"cmd":"share","title":"A","url":"u","cover":"c"}
        // into {cmd:share,title:A,url:u,cover:c}.
        val plainText = text.replace("\\", "").replace("\"", "")


        // The lazy match stops at the first comma after "cmd", so "cmd:share," becomes "share"
        // once "cmd:" and the commas are stripped.
        val cmdRegex = """cmd(.*?),""".toRegex()
        val cmdMatch = cmdRegex.find(plainText)
        val cmd = cmdMatch?.value?.replace("cmd:", "")?.replace(",", "") ?: ""

        var titleRegex = """title(.*?),""".toRegex()
        val titleMatch = titleRegex.find(plainText)
        val title = titleMatch?.value?.replace("title:", "")?.replace(",", "") ?: ""

        // Each match ends at the first comma, so a value that contains a comma is cut there.
        var urlRegex = """url(.*?),""".toRegex()
        val urlMatch = urlRegex.find(plainText)
        val url = urlMatch?.value?.replace("url:", "")?.replace(",", "") ?: ""

        // The cover value is read to the end of the string, so cover must be the last key;
        // "cover:c}" loses "cover:" and "}" to give "c".
        var coverRegex = """cover(.*?)${'$'}""".toRegex()
        val coverMatch = coverRegex.find(plainText)
        val cover = coverMatch?.value?.replace("cover:", "")?.replace("}", "") ?: ""
        return SimpleShare(0, cmd, title, url, cover)
    }

    /**
     * Fills the same dialog as share, but calls MainActivity directly on the caller's thread, and
     * requires the fragment to be attached to a MainActivity.
     */
    fun shareWithAcitvity(title: String, url: String, cover: String) {
        val mainActivity = activity as MainActivity
        mainActivity.alertViewShow()
        mainActivity.setShareWechatTitle(title)
        mainActivity.setShareWechatUrl(url)
        mainActivity.setShareWeiboCoverUrl(cover)

    }

    /**
     * Show and hide transactions do not trigger pause or resume, so this calls them itself;
     * showing the fragment again goes through onResume and refreshes the cookie.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            this.onPause()
        } else {
            this.onResume()
        }

    }

    override fun onResume() {
        super.onResume()
        // Re-applies the cookie on each resume, so a token changed elsewhere reaches the next page
        // request.
        setLoginInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the climbing timer once the view is gone, because its ticks call requireActivity
        // and write to progress_bar.
        progressBarTimer?.cancel()
    }
    var isFirst = true;
}
