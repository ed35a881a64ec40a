/*
 * Robolectric tests that start the keyboard service the way Android does, bind it to an EditText
 * in a plain host activity, tap its Compose UI, and check the editor text, the store, toasts,
 * started activities and the staged phrase. Each test calls startKeyboard first, and stop destroys
 * both controllers afterwards. The store comes from the application container, so the phrases
 * already seeded there (four, per the awaited "All 4" label) are what the keyboard lists.
 */
package au.dorvetec.cskeyboard.ime

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import au.dorvetec.cskeyboard.CSKBApplication
import au.dorvetec.cskeyboard.MainActivity
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.core.sync.PhraseDelivery
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CSKBInputMethodServiceTest {
    /**
     * An empty rule launches no activity of its own; the nodes it finds are those of the input
     * view placed in the host activity's window.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<CSKBApplication>()
    private val store = app.container.store
    /**
     * Both controllers are only built here; startKeyboard creates them and stop destroys them.
     */
    private val service = Robolectric.buildService(CSKBInputMethodService::class.java)
    private val host = Robolectric.buildActivity(Activity::class.java)
    private lateinit var ime: CSKBInputMethodService
    private lateinit var editor: EditText

    @After
    fun stop() {
        host.destroy()
        service.destroy()
    }

    /** Starts the service as Android does, with an editor of another app focused, and shows its view in a window. */
    private fun startKeyboard() {
        ime = service.create().get()
        val activity = host.setup().get()
        editor = EditText(activity)
        val info = EditorInfo().apply { packageName = "com.example.chat" }
        val view = ime.onCreateInputView()
        // The input view must be attached to a window so that Compose composes it and its
        // semantics nodes become findable.
        activity.setContentView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(editor); addView(view) })
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(editor.onCreateInputConnection(info), info)
        ime.onStartInputView(info, false)
    }

    /**
     * Matches on a substring because chip labels join a category name and its count.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tapsCommitPhrasesCountUsageAndFilterByCategory() {
        startKeyboard()
        // Looks the greeting up in the store by prefix, so the test needs neither its full text
        // nor its id.
        val greeting = runBlocking { store.fetchPhrases() }.first { it.content.startsWith("您好，请问") }
        waitForText("${app.getString(R.string.kb_all)} 4")

        compose.onNodeWithText(greeting.content).performClick()
        assertEquals(greeting.content, editor.text.toString())
        // The usage count is written asynchronously, so the test polls the store for up to five
        // seconds.
        compose.waitUntil(5_000) { runBlocking { store.fetchPhrase(greeting.id)!!.usageCount } == 1 }
        compose.onNodeWithContentDescription(app.getString(R.string.kb_delete)).performClick()
        // Delete removes one character before the cursor, leaving the committed phrase minus its
        // last character.
        assertEquals(greeting.content.dropLast(1), editor.text.toString())

        // Selecting a category with one phrase hides the greeting and shows that category's
        // phrase; tapping the All chip lists every phrase again.
        compose.onNodeWithText("价格 1").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(greeting.content).assertDoesNotExist()
        compose.onNodeWithText("这款现在是活动价", substring = true).assertExists()
        compose.onNodeWithText("${app.getString(R.string.kb_all)} 4").performClick()
        compose.onNodeWithText(greeting.content).assertExists()
    }

    @Test
    fun addMenuStagesTextOrToastsWhenEmpty() {
        startKeyboard()
        waitForText(app.getString(R.string.kb_all))
        val prefs = app.getSharedPreferences("cskb", Context.MODE_PRIVATE)
        fun pick(item: Int) {
            compose.onNodeWithContentDescription(app.getString(R.string.kb_add)).performClick()
            compose.onNodeWithText(app.getString(item)).performClick()
        }

        pick(R.string.kb_add_clipboard)
        // With an empty clipboard the add action only shows a toast and starts no activity.
        assertEquals(app.getString(R.string.kb_toast_clipboard_empty), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "稍等，我查一下"))
        pick(R.string.kb_add_clipboard)
        // With clipboard text, the action opens MainActivity and stages the text in the "cskb"
        // preferences, where PhraseDelivery.take reads it back.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("稍等，我查一下", PhraseDelivery.take(prefs))

        pick(R.string.kb_add_selection)
        assertEquals(app.getString(R.string.kb_toast_no_selection), ShadowToast.getTextOfLatestToast())
        pick(R.string.kb_add_new_phrase)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A new phrase stages an empty string.
        assertEquals("", PhraseDelivery.take(prefs))
    }

    @Test
    fun nextInputStartReloadsAfterStoreWrite() {
        startKeyboard()
        waitForText(app.getString(R.string.kb_all))
        // The phrase is written straight to the store while the keyboard is showing; only
        // finishing and restarting the input view makes it reload, raising the All count to 5.
        runBlocking { store.createPhrase("好的，马上为您处理", null, sortOrder = 10) }
        ime.onFinishInputView(true)
        ime.onStartInputView(EditorInfo().apply { packageName = "com.example.chat" }, false)
        waitForText("好的，马上为您处理")
        compose.onNodeWithText("${app.getString(R.string.kb_all)} 5").assertExists()
    }
}
