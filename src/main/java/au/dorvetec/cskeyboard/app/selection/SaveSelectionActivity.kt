/*
 * Shows a small Compose form that lets the user edit text passed in by the launching intent, pick
 * an optional category and save it as a phrase. onCreate reads that text and finishes at once with
 * a toast when it is missing or blank. Otherwise it builds the form, seeding the editable content
 * from the text. The Save button hands the current content and category to save, which calls the
 * application container's store on the lifecycle scope and finishes after a saved or duplicate
 * outcome.
 */
package au.dorvetec.cskeyboard.app.selection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import au.dorvetec.cskeyboard.CSKBApplication
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.app.LocaleManager
import au.dorvetec.cskeyboard.app.ui.components.CategorySelector
import au.dorvetec.cskeyboard.app.ui.theme.CSKBTheme
import au.dorvetec.cskeyboard.app.ui.theme.ThemePreference
import au.dorvetec.cskeyboard.core.data.SelectionSaveResult
import au.dorvetec.cskeyboard.core.data.StoreError
import kotlinx.coroutines.launch

/**
 * ACTION_PROCESS_TEXT — the entry point used by the system text selection toolbar.
 *
 * The text comes from EXTRA_PROCESS_TEXT, falling back to EXTRA_TEXT, and is saved
 * as a phrase through the app's store.
 */
class SaveSelectionActivity : ComponentActivity() {

    /**
     * Wrapping the base context before super means every resource lookup in this activity,
     * including the toasts and stringResource calls, goes through the context that
     * LocaleManager.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EXTRA_TEXT is consulted only when EXTRA_PROCESS_TEXT is absent, so a present but blank
        // process-text extra does not fall back and leads to the early finish below.
        val initialText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            ?: intent.getStringExtra(Intent.EXTRA_TEXT)

        // Null, empty or whitespace-only text ends the activity before any UI is set, and the
        // return keeps onCreate from continuing after finish.
        if (initialText.isNullOrBlank()) {
            Toast.makeText(this, R.string.err_empty_content, Toast.LENGTH_SHORT).show()
            finish(); return
        }

        val store = (application as CSKBApplication).container.store

        setContent {
            // remember limits the preference lookup to the first composition, so a theme change
            // stored elsewhere is not picked up while this form is open.
            val prefs = remember {
                getSharedPreferences("cskb", Context.MODE_PRIVATE)
            }
            val themePref = remember {
                // A stored value that matches no enum constant makes valueOf throw, which
                // runCatching turns into SYSTEM, and a missing key also yields SYSTEM.
                runCatching {
                    ThemePreference.valueOf(prefs.getString("theme_mode", null) ?: "SYSTEM")
                }.getOrDefault(ThemePreference.SYSTEM)
            }
            CSKBTheme(themePref) {
                // The empty initial list lets the selector render before the store's first
                // emission, and collection pauses while the activity is below the started state.
                val categoryOptions by store.observeCategoriesWithCounts()
                    .collectAsStateWithLifecycle(initialValue = emptyList())
                // rememberSaveable keeps the user's edits and chosen category across configuration
                // changes such as rotation, instead of resetting to the intent text.
                var content by rememberSaveable { mutableStateOf(initialText) }
                // -1L stands for no category and is turned into null when Save is pressed.
                var categoryId by rememberSaveable { mutableLongStateOf(-1L) }

                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        Text(
                            stringResource(R.string.save_selection_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = content,
                            onValueChange = { content = it },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp, max = 200.dp),
                            label = { Text(stringResource(R.string.label_content)) },
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(stringResource(R.string.label_category),
                            style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.height(6.dp))
                        CategorySelector(
                            options = categoryOptions,
                            selectedId = categoryId,
                            onSelected = { categoryId = it },
                        )
                        Spacer(Modifier.height(16.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Cancel finishes without saving or showing any message.
                            TextButton(onClick = { finish() }) {
                                Text(stringResource(R.string.btn_cancel))
                            }
                            Spacer(Modifier.width(8.dp))
                            Button(onClick = {
                                // -1 means "no category selected"
                                save(content, if (categoryId == -1L) null else categoryId)
                            }) {
                                Text(stringResource(R.string.btn_save))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The coroutine runs on lifecycleScope, so it is cancelled if the activity is destroyed before
     * the store returns. Both saved and duplicate outcomes show their message and finish, while
     * only StoreError is caught here.
     */
    fun save(content: String, categoryId: Long?) {
        val store = (application as CSKBApplication).container.store
        lifecycleScope.launch {
            try {
                val outcome = store.savePhraseFromSelection(content, categoryId)
                val toastId = when (outcome) {
                    is SelectionSaveResult.Saved -> R.string.msg_phrase_saved
                    SelectionSaveResult.Duplicate -> R.string.msg_phrase_duplicate
                }
                Toast.makeText(this@SaveSelectionActivity, toastId, Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: StoreError) {
                Toast.makeText(this@SaveSelectionActivity, R.string.err_empty_content,
                    Toast.LENGTH_SHORT).show()
            }
        }
    }
}
