/*
 * Shows a fixed about-us web page inside a title-barred screen, with a progress bar that moves on
 * a timer instead of following the page's real progress. onCreate sets the layout, loadView styles
 * the window and title bar, and initWebview configures the WebView, starts loading
 * Constraint.aboutUSURL and starts the progress timer. The WebChromeClient ends the progress when
 * the page reports 100. progressBarTimer is the state shared by startProgressBar, its own ticking
 * task and onDestroy, and the Back key steps through the WebView's history before leaving the
 * screen.
 */
package com.brilano.sphereviewapp.Activity._new

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.brilano.sphereviewapp.Activity.NavigationActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.fragment.Constraint
import java.util.Timer
import java.util.TimerTask

class AboutActivity : NavigationActivity() {
    /**
     * Holds the ticking timer while the bar is advancing and is null otherwise. It is cancelled
     * when the page completes or the activity is destroyed.
     */
    var progressBarTimer: Timer? = null

    private var htmlString = ""

    /**
     * Must run after setContentView, because it looks up title_bar and view in the inflated
     * layout.
     */
    fun loadView() {
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            setImmersive(true)
        }

        // This assignment replaces the systemUiVisibility set on the Lollipop branch, so the final
        // flags are LAYOUT_FULLSCREEN and LIGHT_STATUS_BAR on every path.
        window.decorView.run {
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val actionbar: TitleBar = this.findViewById(
            R.id.title_bar
        )
        actionbar.setTitleColor(Color.parseColor("#333333"))
        actionbar.setActionTextColor(Color.parseColor("#333333"))
        actionbar.setLeftVisible(true)
        actionbar.setLeftText("返回")
        actionbar.setLeftTextColor(Color.parseColor("#333333"))
        actionbar.setLeftImageResource(R.drawable.back_icon_blue)
        actionbar.setTitle("关于我们")
        actionbar.setDividerColor(Color.parseColor("#47232323"))
        actionbar.setLeftClickListener(View.OnClickListener { finish() })
        actionbar.setActionTextColor(Color.parseColor("#333333"))
        val constraintSet = ConstraintSet()
        val layout: ConstraintLayout = this.findViewById(R.id.view)
        // ConstraintSet.clone throws if any child of the ConstraintLayout has no id, so each child
        // without one gets a generated id first.
        for (child in layout.getChildren()) {
            if (child.id == View.NO_ID)
                child.id = View.generateViewId()
        }
        constraintSet.clone(this.findViewById<ConstraintLayout>(R.id.view))
        // Pins the title bar's top to the parent's top with a margin of nativeBarHeight, so it
        // sits below the status bar that the window now draws under.
        constraintSet.connect(
            actionbar.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            nativeBarHeight
        )
        constraintSet.applyTo(this.findViewById<ConstraintLayout>(R.id.view))
    }


    /**
     * Every view change is posted through runOnUiThread, so this method can be called from any
     * thread, including the WebView callback.
     */
    private fun startProgressBar(close: Boolean = false) {
        if (close) {
            runOnUiThread {
                progressBarTimer?.cancel()
                progressBarTimer = null
                findViewById<ProgressBar>(R.id.progress_bar).progress = 100
                // The bar is set to 100 first and hidden 100 ms later on a separate Timer thread,
                // so the full bar is briefly visible before it disappears.
                Timer("progress_bar_hide", false).schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread { findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE }
                    }
                }, 100)
            }
        } else {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.progress_bar).progress = 0
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            }
            // Advance the bar step by step toward 90% until the page reports completion
            progressBarTimer = Timer()
            progressBarTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        if (findViewById<ProgressBar>(R.id.progress_bar).progress < 90)
                            findViewById<ProgressBar>(R.id.progress_bar).progress =
                                findViewById<ProgressBar>(R.id.progress_bar).progress + 1
                        if (findViewById<ProgressBar>(R.id.progress_bar).progress > 90) {
                            findViewById<ProgressBar>(R.id.progress_bar).progress = 90
                            progressBarTimer?.cancel()
                            progressBarTimer = null
                        }
                    }
                }
            }, 0, 16)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_artic_preview_activity)
        loadView()
        // If the extra is missing, htmlString becomes an empty string instead of null.
        htmlString = intent.getStringExtra("htmlString") ?: ""
        initWebview()
    }

    private fun initWebview() {
        val webSettings = this.findViewById<WebView>(R.id.web_view).settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.findViewById<WebView>(R.id.web_view).settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.builtInZoomControls = true
        // LOAD_NO_CACHE makes every load fetch the page from the network rather than from the
        // cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setGeolocationEnabled(true)
        webSettings.setSupportMultipleWindows(true)
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.loadsImagesAutomatically = true
        WebView.setWebContentsDebuggingEnabled(true)
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        this.findViewById<WebView>(R.id.web_view).setWebViewClient(object : WebViewClient() {
        })
        this.findViewById<WebView>(R.id.web_view).setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Values below 100 are ignored, because the timer drives the bar. Only completion
                // stops the timer, fills the bar and hides it.
                if (newProgress == 100) {
                    startProgressBar(true)
                }
            }
        })
        // This listener handles Back while the WebView has focus, and only on ACTION_DOWN. It
        // returns true only when it went back in history, so otherwise the key falls through to
        // onKeyDown.
        this.findViewById<WebView>(R.id.web_view).setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && this.findViewById<WebView>(R.id.web_view)
                        .canGoBack()
                ) {
                    this.findViewById<WebView>(R.id.web_view).goBack()
                    true
                } else
                    false
            } else
                false
        }
        this.findViewById<WebView>(R.id.web_view).loadUrl(Constraint.aboutUSURL)
        // loadUrl returns before the page loads, so the timer starts right after the request and
        // the completion callback arrives later.
        startProgressBar(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops its task from posting more updates to this activity after
        // destruction.
        progressBarTimer?.cancel()
        val webView = this.findViewById<WebView>(R.id.web_view)
        // The WebView is detached from its parent before destroy() is called on it.
        this.findViewById<ConstraintLayout>(R.id.view).removeView(webView)
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // When the WebView has history, Back goes to the previous page and is consumed by
        // returning true. Otherwise, Back falls to the default handling, which closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.findViewById<WebView>(R.id.web_view) != null && this.findViewById<WebView>(R.id.web_view)
                    .canGoBack()
            ) {
                this.findViewById<WebView>(R.id.web_view).goBack()
                return true
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
