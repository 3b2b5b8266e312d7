package ai.selvelin.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStandIn

/**
 * Starts the app as a person would here: MainActivity under Robolectric, talking to the server that
 * the chym.api setting names. Prints the texts on the screen and writes the screen to target/chym.png.
 * Run it as the README says; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class ChymLauncher {
    init {
        AndroidKeyStoreStandIn.register()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val model = ViewModelProvider(app.activity)[ChymViewModel::class.java]
        // The first load ends on the main looper, which Robolectric runs when asked.
        app.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); !model.state.value.busy }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Each pass is a frame: the clocks move on and the screen is drawn, so the images fade in.
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.mainClock.advanceTimeBy(100)
            view.draw(Canvas(bitmap))
        }
        app.onRoot(useUnmergedTree = true).printToString().lines().filter { "Text = " in it }.forEach { println(it.trim()) }
        File("target/chym.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
