/*
 * Exercises MainActivity's phrase library under Robolectric: creating a phrase in the editor,
 * searching across categories, opening the editor with text the keyboard staged, and first-launch
 * onboarding. Each launch builds an activity through a Robolectric controller kept in launched,
 * and every controller is destroyed after the test. waitFor idles the main looper on each check so
 * view-model coroutines can deliver results before the semantics tree is read.
 */
package au.dorvetec.cskeyboard

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import au.dorvetec.cskeyboard.core.sync.PhraseDelivery
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<CSKBApplication>()
    private val prefs = app.getSharedPreferences("cskb", Context.MODE_PRIVATE)
    private val store = app.container.store
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun stop() { launched.forEach { it.destroy() } }

    private fun launch(onboarded: Boolean = true) {
        // When onboarded is false nothing is written, so a value stored by an earlier launch in
        // the same test stays in place.
        if (onboarded) prefs.edit().putBoolean("onboarding_done", true).commit()
        launched += Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * Waits until some node contains the text as a substring, or with shown false until none does,
     * for up to five seconds.
     */
    private fun waitFor(text: String, shown: Boolean = true) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun createsPhraseThroughEditorAndFindsItUnderItsCategory() {
        launch()
        // 售后 appears only once the seeded categories have loaded.
        waitFor("售后")
        compose.onNodeWithText(text(R.string.title_new_phrase)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("退货请在七天内申请")
        // The category choice opens from its none label, then 售后 is picked.
        compose.onNodeWithText(text(R.string.category_none)).performClick()
        compose.onNodeWithText("售后").performClick()
        compose.onNodeWithText(text(R.string.action_save)).performClick()

        // The settings title reappearing marks the return to the library after saving.
        waitFor(text(R.string.title_settings))
        compose.onNodeWithText("售后").performClick()
        // The greeting phrase disappearing shows the list is now filtered to 售后.
        waitFor("您好，请问有什么可以帮您？", shown = false)
        compose.onNodeWithText("退货请在七天内申请").assertExists()
        val afterSales = runBlocking { store.fetchCategoriesWithCounts() }.single { it.category.name == "售后" }
        // The seeded 售后 phrase plus the new one.
        assertEquals(2, afterSales.phraseCount)
        assertEquals(afterSales.category.id, runBlocking { store.fetchPhrases() }.single { it.content == "退货请在七天内申请" }.categoryId)
    }

    @Test
    fun searchFindsPhrasesAcrossCategories() {
        launch()
        waitFor("售后")
        compose.onNodeWithText("问候").performClick()
        // Typed while 问候 is selected; the greeting vanishing and an 订单号 phrase appearing show
        // search reaches phrases outside the selected category.
        compose.onNode(hasSetTextAction()).performTextInput("订单")
        waitFor("您好，请问有什么可以帮您？", shown = false)
        compose.onNodeWithText("订单号", substring = true).assertExists()
    }

    @Test
    fun keyboardStagedTextOpensEditorPrefilled() {
        // Stages text in the shared preferences before launch, as the keyboard would.
        PhraseDelivery.stage(prefs, "麻烦提供一下收货地址")
        launch()
        waitFor(text(R.string.title_new_phrase))
        compose.onNode(hasSetTextAction()).assertTextEquals("麻烦提供一下收货地址")
        // take now returns null, so launching consumed the staged text.
        assertEquals(null, PhraseDelivery.take(prefs))
    }

    @Test
    fun onboardingShowsOnFirstLaunchUntilSkipped() {
        launch(onboarded = false)
        waitFor(text(R.string.onboarding_welcome))
        // The skip control may be off screen, so it is scrolled into view before the click.
        compose.onNodeWithText(text(R.string.onboarding_skip)).performScrollTo().performClick()
        waitFor(text(R.string.title_settings))

        // Destroys the first activity and relaunches without setting the flag, so only the value
        // stored by skipping can keep onboarding away.
        launched.removeAt(0).destroy()
        launch(onboarded = false)
        waitFor(text(R.string.title_settings))
        compose.onNodeWithText(text(R.string.onboarding_welcome)).assertDoesNotExist()
    }
}
