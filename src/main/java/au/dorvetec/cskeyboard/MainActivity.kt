/*
 * Hosts the whole app UI in one Compose tree. It builds AppViewModel from the application's shared
 * store, then keeps the theme, the onboarding flag and the current Screen as Compose state. Until
 * the onboarding flag is set, only the onboarding screen shows; after that, a when over Screen
 * picks the library, the editor, the category manager or the settings, and every sub-screen
 * returns to the library through the same back lambda. The theme and the flag live in the "cskb"
 * SharedPreferences, the same file LocaleManager reads the language from, and view model messages
 * appear as toasts.
 */
package au.dorvetec.cskeyboard

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import au.dorvetec.cskeyboard.app.AppViewModel
import au.dorvetec.cskeyboard.app.LocaleManager
import au.dorvetec.cskeyboard.app.ui.CategoryManagerScreen
import au.dorvetec.cskeyboard.app.ui.OnboardingScreen
import au.dorvetec.cskeyboard.app.ui.PhraseEditorScreen
import au.dorvetec.cskeyboard.app.ui.PhraseLibraryScreen
import au.dorvetec.cskeyboard.app.ui.SettingsScreen
import au.dorvetec.cskeyboard.app.ui.theme.CSKBTheme
import au.dorvetec.cskeyboard.app.ui.theme.ThemePreference

/**
 * The app's main window: onboarding on the first launch, then the phrase library with the phrase
 * editor, the category manager and the settings.
 */
class MainActivity : ComponentActivity() {
    /**
     * The screens the activity can show. Editor carries either an existing phrase id or, for a new
     * phrase, optional prefill text. ScreenSaver must handle every case here, or that screen falls
     * back to Library after a recreation.
     */
    private sealed interface Screen {
        data object Library : Screen
        data class Editor(val phraseId: Long?, val prefill: String?) : Screen
        data object Categories : Screen
        data object Settings : Screen
    }

    /**
     * Wrapping here, before the activity's resources exist, makes every string resource in this
     * activity follow the stored language. An empty value returns the base context unchanged.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("cskb", MODE_PRIVATE)
        val store = (application as CSKBApplication).container.store
        // The view model gets its own wrapped application context, because attachBaseContext
        // covers only the activity's context. The view model's own strings then also come in the
        // chosen language.
        val factory = viewModelFactory { initializer { AppViewModel(store, LocaleManager.wrap(applicationContext)) } }
        val viewModel = ViewModelProvider(this, factory)[AppViewModel::class.java]

        setContent {
            var theme by remember {
                // A stored name that no longer matches a ThemePreference makes valueOf throw, and
                // runCatching turns that into SYSTEM. A missing key also gives SYSTEM through the
                // "SYSTEM" fallback.
                mutableStateOf(runCatching { ThemePreference.valueOf(prefs.getString("theme_mode", null) ?: "SYSTEM") }
                    .getOrDefault(ThemePreference.SYSTEM))
            }
            // Plain remember is enough here, because a recreated activity reads the flag back from
            // prefs. onDone writes the flag before flipping the state.
            var onboarded by remember { mutableStateOf(prefs.getBoolean(KEY_ONBOARDED, false)) }
            // Saved, so a recreation (a rotation, a language change) keeps the user where they were.
            var screen by rememberSaveable(stateSaver = ScreenSaver) { mutableStateOf<Screen>(Screen.Library) }
            val message by viewModel.message.collectAsStateWithLifecycle()
            // Keyed on the message, so each change to a non-null value shows one short toast, and
            // consumeMessage is then called on the view model.
            LaunchedEffect(message) {
                message?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show(); viewModel.consumeMessage() }
            }
            val back = { screen = Screen.Library }

            CSKBTheme(theme) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    if (!onboarded) {
                        OnboardingScreen(onDone = { prefs.edit().putBoolean(KEY_ONBOARDED, true).apply(); onboarded = true })
                        // Returning from the Surface content skips everything below it.
                        // BackHandler and the screens are not composed at all until onboarding is
                        // done.
                        return@Surface
                    }
                    // The handler is only enabled away from the library, so Back on the library
                    // falls through to the default behaviour and leaves the activity.
                    BackHandler(enabled = screen != Screen.Library, onBack = back)
                    when (val current = screen) {
                        Screen.Library -> PhraseLibraryScreen(
                            viewModel, PaddingValues(),
                            onEditPhrase = { screen = Screen.Editor(it, null) },
                            onNewPhrase = { screen = Screen.Editor(null, it) },
                            onOpenCategories = { screen = Screen.Categories },
                            onOpenSettings = { screen = Screen.Settings },
                        )
                        is Screen.Editor -> key(current) {
                            // This call is wrapped in key(current), so switching to a different
                            // phrase id or prefill throws away the editor's remembered state
                            // instead of reusing it for the new target.
                            PhraseEditorScreen(viewModel, PaddingValues(), current.phraseId, current.prefill, onBack = back)
                        }
                        Screen.Categories -> CategoryManagerScreen(viewModel, onBack = back)
                        // On a language change, commit() writes the language synchronously, so the
                        // recreated activity's attachBaseContext already reads the new value.
                        // Clearing the view model store makes AppViewModel get built again with
                        // the new wrapped context.
                        Screen.Settings -> SettingsScreen(
                            viewModel, theme,
                            onThemeChange = { theme = it; prefs.edit().putString("theme_mode", it.name).apply() },
                            // The view model is dropped too, so its messages come in the new language.
                            onLanguageChange = { prefs.edit().putString(LocaleManager.KEY_LANGUAGE, it).commit(); viewModelStore.clear(); recreate() },
                            onBack = back,
                        )
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * The onboarding screen's onDone sets this flag, and it is never cleared here.
         */
        const val KEY_ONBOARDED = "onboarding_done"

        /**
         * Saves Editor as ["Editor", phraseId, prefill], and every other screen as its toString,
         * which for a data object is its name, e.g. "Settings". Restoring matches those names, and
         * anything else, including "Library", becomes Library.
         */
        val ScreenSaver = listSaver<Screen, Any?>(
            save = { if (it is Screen.Editor) listOf("Editor", it.phraseId, it.prefill) else listOf(it.toString()) },
            restore = {
                when (it[0]) {
                    "Editor" -> Screen.Editor(it[1] as Long?, it[2] as String?)
                    "Categories" -> Screen.Categories
                    "Settings" -> Screen.Settings
                    else -> Screen.Library
                }
            },
        )
    }
}
