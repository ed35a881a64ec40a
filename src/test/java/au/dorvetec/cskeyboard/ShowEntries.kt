/*
 * Each method builds one entry point — the main activity, the input method service hosted in a
 * plain activity, and the selection activity started with ACTION_PROCESS_TEXT — and passes it to
 * show. show waits for text known to appear on that screen, prints the whole semantics tree, then
 * draws the supplied view into a bitmap and writes it as a PNG.
 */
package au.dorvetec.cskeyboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import au.dorvetec.cskeyboard.app.selection.SaveSelectionActivity
import au.dorvetec.cskeyboard.ime.CSKBInputMethodService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: boots each entry of the app under Robolectric as a user would start it, prints what
 * it shows and saves a picture in target/screenshots/. Left out of `mvn test`; the README says how
 * to run each entry.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowEntries {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<CSKBApplication>()

    private fun show(name: String, waitForText: String, view: () -> View) {
        // Idling the main looper inside the wait lets pending coroutine results reach the
        // composition; the wait gives up after five seconds.
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText(waitForText, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Int.MAX_VALUE as maxDepth prints every node instead of a cut-off tree.
        println("== $name ==\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        val v = view()
        // The bitmap uses the view's laid-out size; a zero width or height makes createBitmap
        // throw, so the view must be attached and measured first.
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates the folder on first use.
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }

    @Test
    fun mainApp() {
        // Nothing marks onboarding done here, so the first capture waits for the welcome text.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("main-app-onboarding", app.getString(R.string.onboarding_welcome)) { activity.window.decorView }
        // After skipping, the second capture waits for the seeded 售后 category in the library.
        compose.onNodeWithText(app.getString(R.string.onboarding_skip)).performScrollTo().performClick()
        show("main-app-library", "售后") { activity.window.decorView }
    }

    @Test
    fun keyboard() {
        // The service is only created; its input view is attached to a host activity so it is laid
        // out and can be drawn.
        val ime = Robolectric.buildService(CSKBInputMethodService::class.java).create().get()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ime.onCreateInputView()
        host.setContentView(view)
        // Starting input with an editor for another package; the capture then waits for 售后 to
        // appear in the keyboard.
        ime.onStartInputView(EditorInfo().apply { packageName = "com.example.chat" }, false)
        show("keyboard", "售后") { view }
    }

    @Test
    fun saveSelection() {
        // The same intent the text selection menu sends, carrying the selected text in
        // EXTRA_PROCESS_TEXT.
        val intent = Intent(app, SaveSelectionActivity::class.java).setAction(Intent.ACTION_PROCESS_TEXT)
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "请稍等，正在为您查询物流")
        val activity = Robolectric.buildActivity(SaveSelectionActivity::class.java, intent).setup().get()
        show("save-selection", app.getString(R.string.save_selection_title)) { activity.window.decorView }
    }
}
