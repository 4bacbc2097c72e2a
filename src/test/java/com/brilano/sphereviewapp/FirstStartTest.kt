/*
 * Drives the first launch through the agreement dialog on WellcomeActivity using Robolectric.
 * Accepting stores the first-enter flag and starts MainActivity once. Declining finishes the
 * welcome screen with no flag, no next screen and no token. The accepted path builds MainActivity
 * from the very intent the welcome screen started, so the tab checks run on the screen the user
 * would reach.
 */
package com.brilano.sphereviewapp

import android.app.AlertDialog
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brilano.sphereviewapp.Activity.WellcomeActivity
import com.brilano.sphereviewapp.fragment._new.NewHomeFragment
import com.brilano.sphereviewapp.fragment._new.NewUserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The first start. */
class FirstStartTest : AppTest() {

    /**
     * Returns the dialog the shadow recorded last, so it is only meaningful after the welcome
     * screen's setup has shown the agreement; the cast fails if that dialog is not a platform
     * AlertDialog.
     */
    private fun agreement(): AlertDialog = ShadowAlertDialog.getLatestDialog() as AlertDialog

    @Test
    fun firstStartAgreesAndOpensTheMainScreenWithFourTabs() {
        val welcome = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        assertTrue(agreement().isShowing)
        agreement().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals("1", prefs.getString("FIRSTENTER", null))
        // The peek leaves the intent queued, so the read on the next line still gets it.
        waitFor { shadowOf(welcome).peekNextStartedActivity() != null }
        val intent = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        settle(2000)
        // A second read after the longer settle is null only if no further activity was started,
        // which is how the single start is proven.
        assertNull("the main screen opens once", shadowOf(welcome).nextStartedActivity)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val tabs = listOf(R.id.main_tab_home, R.id.main_tab_news, R.id.main_tab_map, R.id.main_tab_user)
        // Counts the tabs that are shown rather than checking each one, so all four ids must
        // resolve to visible views for the count to reach four.
        assertEquals(4, tabs.map { main.findViewById<TextView>(it) }.count { it.isShown })
        val home = main.supportFragmentManager.fragments.single { it is NewHomeFragment }
        assertTrue(home.isVisible)
        main.findViewById<TextView>(R.id.main_tab_user).performClick()
        settle()
        val user: Fragment = main.supportFragmentManager.fragments.single { it is NewUserFragment }
        assertTrue(user.isVisible)
        // The user tab hides the home fragment instead of removing it, which is why the same home
        // instance is still found and checked here.
        assertTrue(home.isHidden)
    }

    @Test
    fun decliningTheAgreementClosesTheApp() {
        val welcome = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        agreement().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle(100)
        assertTrue(welcome.isFinishing)
        assertTrue(prefs.getString("FIRSTENTER", "").isNullOrEmpty())
        settle(2000)
        assertNull(shadowOf(welcome).nextStartedActivity)
        // Passes when the token is absent or empty; fails only for a stored non-empty token.
        assertFalse(prefs.contains("TOKEN") && prefs.getString("TOKEN", "")!!.isNotEmpty())
    }
}
