/*
 * Drives MainActivity under Robolectric through category management, backup export and import, and
 * the theme and language settings, checking both the Compose tree and the store behind it. Each
 * test sees the seeded four categories with one phrase each, and onboarding is marked done before
 * launch so the main screen opens directly. Helpers resolve strings, click by text, wait while
 * idling the main looper, and read the same store the activity uses. answerPicker completes the
 * system document request the activity started, so it must run after the click that opened the
 * picker.
 */
package au.dorvetec.cskeyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import au.dorvetec.cskeyboard.core.data.CSKBStore
import au.dorvetec.cskeyboard.core.model.BackupFile
import au.dorvetec.cskeyboard.core.model.BackupPhrase
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivitySettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<CSKBApplication>()
    private val prefs = app.getSharedPreferences("cskb", Context.MODE_PRIVATE)
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Committed synchronously before any launch so the activity reads it on start; without it the
     * onboarding screen would cover these controls.
     */
    @Before fun skipOnboarding() { prefs.edit().putBoolean("onboarding_done", true).commit() }
    /**
     * Null when a test never launched; closing stops one test's activity from lingering into the
     * next.
     */
    @After fun close() { scenario?.close() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /** waitForIdle runs the main looper, where the view model's coroutines resume. */
    private fun waitUntil(done: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); done() }
    /**
     * Waits until at least one node matches, so later onNode lookups see the rows the view model
     * has emitted.
     */
    private fun waitFor(m: SemanticsMatcher) = waitUntil { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitToast(text: String) {
        // compose.waitUntil throws on timeout; swallowing that lets the assertion below report the
        // actual latest toast text instead.
        runCatching { waitUntil { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }
    /**
     * Runs a suspending store call on the test thread against the store held by the application's
     * container, the same one the activity writes to.
     */
    private fun <T> db(block: suspend CSKBStore.() -> T) = runBlocking { app.container.store.block() }
    private fun names() = db { fetchCategoriesWithCounts() }.map { it.category.name }

    /** Plays the system file picker: checks the request and hands back [file]. */
    private fun answerPicker(action: String, file: File) {
        // nextStartedActivityForResult takes the pending request, so the preceding click must
        // already have started it.
        scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            // Answering with RESULT_OK and a file URI delivers the chosen document back to the
            // activity as the picker would.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun addsRenamesMovesAndDeletesCategories() {
        launch()
        click(s(R.string.title_categories))
        // Category rows show the name followed by " (" and a count, so this substring match finds
        // a row without knowing its count.
        fun row(name: String) = hasText("$name (", substring = true)
        // Every row has the same action labels; requiring a sibling that matches the row picks the
        // button belonging to that category.
        fun button(name: String, label: Int) = compose.onNode(hasText(s(label)) and hasAnySibling(row(name)))
        // Types into the single text field on screen; onNode fails if more than one field matches.
        fun add(name: String) { compose.onNode(hasSetTextAction()).performTextInput(name); click(s(R.string.action_add)) }

        add("Refunds")
        waitFor(row("Refunds"))
        // The new category is appended after the four seeded ones.
        assertEquals(listOf("问候", "价格", "售后", "下单流程", "Refunds"), names())
        // Adding the same name again must be refused with a toast naming it, leaving five
        // categories.
        add("Refunds")
        waitToast(s(R.string.err_duplicate_category, "Refunds"))
        assertEquals(5, names().size)

        button("Refunds", R.string.action_rename).performClick()
        // The rename field is found by its current text, then its whole content is replaced.
        compose.onNode(hasSetTextAction() and hasText("Refunds")).performTextReplacement("Returns")
        click(s(R.string.action_save))
        waitFor(row("Returns"))
        // Moving up once swaps Returns with 下单流程, the category directly above it.
        button("Returns", R.string.action_move_up).performClick()
        waitUntil { names() == listOf("问候", "价格", "售后", "Returns", "下单流程") }

        // Phrases are captured before the deletions so their ids can be looked up afterwards.
        val phrases = db { fetchPhrases() }
        val greeting = phrases.single { it.content.startsWith("您好，请问") }
        val price = phrases.single { it.content.startsWith("这款") }
        button("问候", R.string.action_delete).performClick()
        // The move option keeps the greeting phrase but clears its categoryId.
        click(s(R.string.action_move_phrases_uncategorized))
        waitUntil { "问候" !in names() }
        assertNull(db { fetchPhrase(greeting.id) }!!.categoryId)
        button("价格", R.string.action_delete).performClick()
        // The delete option removes the price phrase itself, so fetchPhrase returns null.
        click(s(R.string.action_delete_phrases))
        waitUntil { "价格" !in names() }
        assertNull(db { fetchPhrase(price.id) })
        assertEquals(listOf("售后", "Returns", "下单流程"), names())
        // Four seeded phrases minus the deleted price phrase leaves three.
        assertEquals(3, db { fetchPhrases() }.size)
    }

    @Test
    fun exportsBackupAndReplacesDataFromAnEditedBackup() {
        // ignoreUnknownKeys lets decoding succeed even if the exported file carries fields
        // BackupFile does not declare.
        val json = Json { ignoreUnknownKeys = true }
        launch()
        click(s(R.string.title_settings))
        click(s(R.string.action_export))
        val exportFile = tmp.newFile("export.json")
        // The temporary file is handed back as the document the user chose to create.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, exportFile)
        waitToast(s(R.string.msg_exported))
        val exported = json.decodeFromString(BackupFile.serializer(), exportFile.readText())
        assertEquals(listOf("问候", "价格", "售后", "下单流程"), exported.categories.map { it.name })
        assertEquals(db { fetchPhrases() }.map { it.content }.toSet(), exported.phrases.map { it.content }.toSet())
        // With one phrase per seeded category, sorting phrases by sortOrder lists their categories
        // in category order.
        assertEquals(listOf("问候", "价格", "售后", "下单流程"), exported.phrases.sortedBy { it.sortOrder }.map { it.category })

        // Maps 问候 to Greetings and returns every other name, including null, unchanged.
        fun rename(c: String?) = if (c == "问候") "Greetings" else c
        // The edited backup drops 价格 and its phrase, renames 问候 to Greetings and adds one
        // Greetings phrase with usageCount 3; the checks below expect exactly this after import.
        val edited = exported.copy(
            categories = exported.categories.filter { it.name != "价格" }.map { it.copy(name = rename(it.name)!!) },
            phrases = exported.phrases.filter { it.category != "价格" }.map { it.copy(category = rename(it.category)) } +
                BackupPhrase("Thanks for waiting", "Greetings", usageCount = 3, sortOrder = 9),
        )
        val importFile = tmp.newFile("edited.json").apply { writeText(json.encodeToString(BackupFile.serializer(), edited)) }
        click(s(R.string.action_import))
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, importFile)
        // Replace mode must leave only the file's categories and phrases, so nothing from before
        // survives.
        click(s(R.string.import_replace))
        waitToast(s(R.string.msg_imported))

        assertEquals(listOf("Greetings", "售后", "下单流程"), names())
        // Backups name categories rather than ids, so ids are mapped back to names to compare
        // stored phrases with the file.
        val byId = db { fetchCategoriesWithCounts() }.associate { it.category.id to it.category.name }
        assertEquals(
            edited.phrases.map { Triple(it.content, it.category, it.usageCount) }.toSet(),
            db { fetchPhrases() }.map { Triple(it.content, byId[it.categoryId], it.usageCount) }.toSet(),
        )
        // Three kept phrases plus the added one.
        assertEquals(4, db { fetchPhrases() }.size)
    }

    /** Runs in Chinese so that switching to English is visible. */
    @Test
    @Config(qualifiers = "zh-rCN")
    fun darkThemeAndEnglishSurviveARestart() {
        // A context fixed to English resolves what the screen should show after the switch, while
        // s() still reads the zh-rCN resources of this test's configuration.
        val en = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.ENGLISH) })
        launch()
        click(s(R.string.title_settings))
        click(s(R.string.theme_dark))
        compose.onNodeWithText(s(R.string.theme_dark)).assertIsSelected()
        click("English")
        // Both choices are written to preferences right away, as the enum name DARK and the tag
        // en.
        assertEquals("DARK", prefs.getString("theme_mode", null))
        assertEquals("en", prefs.getString("app_language", null))
        waitFor(hasText(en.getString(R.string.title_settings))) // the activity recreated itself in English

        // Closing and relaunching shows the stored preferences, not in-memory state, bring back
        // the theme and language.
        scenario!!.close()
        launch()
        click(en.getString(R.string.title_settings))
        compose.onNodeWithText(en.getString(R.string.theme_dark)).assertIsSelected()
        compose.onNodeWithText("English").assertIsSelected()
        compose.onNodeWithText(en.getString(R.string.label_theme)).assertExists()
        // The Chinese label being absent shows the screen did not fall back to the configured
        // zh-rCN locale.
        compose.onNodeWithText(s(R.string.label_theme)).assertDoesNotExist()
    }
}
