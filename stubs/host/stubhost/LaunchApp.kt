/*
 * Stand-in for the Android host: starts the server stand-in, then the app from its launcher
 * activity under Robolectric, accepts the user agreement, follows the screens it starts and
 * writes a screenshot of each to target/screens/. Run with: mvn -B test -Dtest=LaunchApp
 */
package stubhost

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.brilano.sphereviewapp.Activity.WellcomeActivity
import com.brilano.sphereviewapp.AppTestRunner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    private val out = File(System.getProperty("launch.out", "target/screens")).apply { mkdirs() }

    @Test
    fun launch() {
        val server = StubServer.shared()
        println("server stand-in at " + server.url())
        var activity: Activity = Robolectric.buildActivity(WellcomeActivity::class.java).setup().get()
        run(1000)
        shot(activity, "1-welcome")
        (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        var n = 2
        while (n < 6) {
            run(2500)
            // Under Robolectric, startActivity only records the intent and launches nothing, so
            // this loop builds each recorded screen itself. An intent with no component is skipped
            // rather than resolved, and the loop ends at the first wait that yields no new intent.
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            if (next.component == null) continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
            run(4000)
            shot(activity, "$n-" + cls.simpleName)
            n++
        }
        server.stop()
    }

    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun shot(activity: Activity, name: String) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot " + file.path)
    }
}
