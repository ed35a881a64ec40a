/*
 * Starts SaveSelectionActivity with an ACTION_PROCESS_TEXT intent and checks its three outcomes:
 * saving trimmed text into a chosen category, refusing text already stored, and closing at once on
 * blank text. Each outcome is read from the latest toast, from activity.isFinishing and from the
 * store itself. The controller is kept so the activity is destroyed after each test.
 */
package au.dorvetec.cskeyboard.app.selection

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import au.dorvetec.cskeyboard.CSKBApplication
import au.dorvetec.cskeyboard.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaveSelectionActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<CSKBApplication>()
    private val store = app.container.store
    private var controller: ActivityController<SaveSelectionActivity>? = null

    @After
    fun stop() { controller?.destroy() }

    /** Starts the activity as the selection toolbar does. */
    private fun select(text: String?): SaveSelectionActivity {
        val intent = Intent(app, SaveSelectionActivity::class.java).setAction(Intent.ACTION_PROCESS_TEXT)
            .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        // Stores the controller before setup so stop() can destroy it even if setup finishes the
        // activity.
        return Robolectric.buildActivity(SaveSelectionActivity::class.java, intent).also { controller = it }.setup().get()
    }

    @Test
    fun savesSelectionInChosenCategory() {
        // Surrounding spaces must be trimmed before saving; the lookup by bare text below checks
        // it.
        val activity = select("  请稍等，正在为您查询物流  ")
        compose.onNodeWithText(app.getString(R.string.category_none)).performClick()
        compose.onNodeWithText("售后").performClick()
        compose.onNodeWithText(app.getString(R.string.btn_save)).performClick()
        // The activity finishes once the save completes, so idling the looper until isFinishing
        // waits for the write.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }

        assertEquals(app.getString(R.string.msg_phrase_saved), ShadowToast.getTextOfLatestToast())
        val phrases = runBlocking { store.fetchPhrases() }
        val saved = phrases.single { it.content == "请稍等，正在为您查询物流" }
        val afterSales = runBlocking { store.fetchCategoriesWithCounts() }.single { it.category.name == "售后" }
        assertEquals(afterSales.category.id, saved.categoryId)
        // The saved phrase carries the highest sortOrder of all phrases, placing it last.
        assertEquals(phrases.maxOf { it.sortOrder }, saved.sortOrder)
    }

    @Test
    fun storedTextIsReportedAsDuplicate() {
        val before = runBlocking { store.fetchPhrases() }
        // The exact content of a stored phrase sends the save down the duplicate path.
        val activity = select(before.first().content)
        compose.onNodeWithText(app.getString(R.string.btn_save)).performClick()
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }

        assertEquals(app.getString(R.string.msg_phrase_duplicate), ShadowToast.getTextOfLatestToast())
        // Equal lists show nothing was added or changed.
        assertEquals(before, runBlocking { store.fetchPhrases() })
    }

    @Test
    fun blankTextClosesBeforeAnyScreen() {
        val activity = select("   ")
        // Blank text finishes the activity during setup, before any click.
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.err_empty_content), ShadowToast.getTextOfLatestToast())
    }
}
