/*
 * The start, not a test of a job: starts the stand-in backend from stubs/, points the app at it
 * through the backend.url setting, launches the real MainActivity in Robolectric on a phone-sized
 * screen with native graphics, lets it settle, prints the texts on screen and writes
 * target/screenshots/launch.png. Run it with `mvn -B test -Dtest=Launch`.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @get:Rule
    val rule = appRule()

    @Test
    fun start() {
        val backend = TestApp.fresh()
        println("Stand-in backend on ${backend.url}")
        TestApp.launch().onActivity { activity ->
            rule.waitForText("Sign in", count = 2)
            rule.waitForIdle()
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("  " + it.text) }
            val out = File("target/screenshots/launch.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { activity.captureWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }
}

/** PixelCopy of the whole window (Compose's captureToImage() times out under Robolectric). */
fun Activity.captureWindow(region: Rect? = null): Bitmap {
    val decor = window.decorView
    val rect = region ?: Rect(0, 0, decor.width, decor.height)
    val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, rect, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap
}
