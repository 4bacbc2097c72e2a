package com.brilano.sphereviewapp

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.brilano.sphereviewapp.fragment.Constraint
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import stubserver.StubServer

/**
 * Base of the app's tests: one server stand-in for the whole run, reached through the setting
 * that Constraint.serverUrl reads, and waits that let Fuel's main-thread callbacks arrive.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    val server: StubServer get() = StubServer.shared()

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The preferences every screen reads and writes (TOKEN, FIRSTENTER, the cached login). */
    val prefs: SharedPreferences get() = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

    /** Runs the main looper until [done] holds, or fails after [ms]. */
    fun waitFor(ms: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** Idles the main looper while moving its clock by [stepMs], so layout passes and scrolls run. */
    fun frames(stepMs: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** Lets pending requests and posted work settle for [ms]. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Finishes [web]'s page; its [bar] is hidden through the main looper, not from the hide timer's own thread. */
    fun finish(web: WebView, bar: ProgressBar) {
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        Thread.sleep(300) // the hide timer's 100 ms pass while the main looper waits
        assertEquals(View.VISIBLE, bar.visibility)
        waitFor { bar.visibility == View.INVISIBLE }
    }

    /** Closes [screen] before its page finishes: its progress bar stops creeping, as its timer ends with it. */
    fun closeBeforeThePageFinishes(screen: ActivityController<out Activity>) {
        val bar = screen.get().findViewById<ProgressBar>(R.id.progress_bar)
        frames { bar.progress > 3 }
        screen.pause().stop().destroy()
        settle(50)
        val at = bar.progress
        settle(300)
        assertEquals(at, bar.progress)
    }

    /** Runs [block] and fails with whatever a background thread threw meanwhile. */
    fun noCrashes(block: () -> Unit) {
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
        try {
            block()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    /** Runs [block] while the app points at a closed loopback port, so its requests fail; Constraint.serverUrl's setter is private. */
    fun serverDown(block: () -> Unit) {
        val field = Constraint::class.java.getDeclaredField("serverUrl").apply { isAccessible = true }
        val url = field.get(null)
        try {
            field.set(null, "http://127.0.0.1:1")
            block()
        } finally {
            field.set(null, url)
        }
    }

    /** Every text shown under [root], for asserting what the user sees. */
    fun texts(root: View): List<String> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else if (root is TextView && root.visibility == View.VISIBLE) listOf(root.text.toString()) else listOf()
}
