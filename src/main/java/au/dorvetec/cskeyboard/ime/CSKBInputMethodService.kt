/*
 * Runs a phrase-picking keyboard as an Android input method. A Compose view renders whatever
 * KeyboardState is held in uiState, and its callbacks either edit the current input connection
 * directly or update the presenter and republish its state. Phrases and categories are loaded from
 * the store on a main-thread coroutine scope. A data-version check decides whether each new input
 * session must reload. The "add phrase" actions stage text in shared preferences and open the main
 * activity. The owners object is stepped through create, resume, pause and destroy in step with
 * the service callbacks.
 */
package au.dorvetec.cskeyboard.ime

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView

import au.dorvetec.cskeyboard.CSKBApplication
import au.dorvetec.cskeyboard.MainActivity
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.app.LocaleManager
import au.dorvetec.cskeyboard.app.ui.theme.CSKBTheme
import au.dorvetec.cskeyboard.core.data.CSKBStore
import au.dorvetec.cskeyboard.core.keyboard.KeyboardAccessState
import au.dorvetec.cskeyboard.core.keyboard.KeyboardPresenter
import au.dorvetec.cskeyboard.core.keyboard.KeyboardState
import au.dorvetec.cskeyboard.core.keyboard.KeyboardStrings
import au.dorvetec.cskeyboard.core.model.Phrase
import au.dorvetec.cskeyboard.core.sync.DataReloadTracker
import au.dorvetec.cskeyboard.core.sync.PhraseDelivery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CSKBInputMethodService : InputMethodService() {
    private val owners = ImeLifecycleOwner()
    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and Main.immediate lets
     * presenter and uiState be written on the main thread without a redispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val reloadTracker = DataReloadTracker()
    private lateinit var store: CSKBStore
    /**
     * Stays null until the first reload finishes, so selectCategory ignores clicks made before
     * then.
     */
    private var presenter: KeyboardPresenter? = null
    private lateinit var strings: KeyboardStrings
    /**
     * While this is null the Compose content draws nothing.
     */
    private val uiState = mutableStateOf<KeyboardState?>(null)

    override fun attachBaseContext(newBase: Context) {
        // Strings read later by loadStrings come from this wrapped context, so they follow
        // whatever configuration LocaleManager.wrap applies.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate() {
        super.onCreate()
        owners.onCreate()
        // Both store and strings must be set before reload runs, because its coroutine reads the
        // store and passes strings to the presenter.
        store = (application as CSKBApplication).container.store
        strings = loadStrings()
        reload(force = true)
    }

    override fun onCreateInputView(): View {
        // The lifecycle owners are attached to the window's decor view as well as to the
        // ComposeView itself.
        window?.window?.decorView?.let(owners::attachTo)
        return ComposeView(this).also { view ->
            owners.attachTo(view)
            view.setContent {
                CSKBTheme {
                    uiState.value?.let {
                        KeyboardScreen(
                            state = it, onPhraseClick = ::insertPhrase,
                            onSelectCategory = ::selectCategory,
                            onDelete = ::deleteBackward, onSpace = ::insertSpace,
                            onEnter = ::performEnter, onSwitchIme = ::switchToNext,
                            onAddClipboard = ::addFromClipboard,
                            onAddSelection = ::addFromSelection,
                            onNewPhrase = ::addNewPhrase
                        )
                    }
                }
            }
        }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // When the editor belongs to this same app, the keyboard tries to hand over to the
        // previous input method; only if that switch succeeds are resume and reload skipped.
        if (info?.packageName == packageName && switchAwayFromSelf()) return
        owners.onResume()
        // A non-forced reload only refetches when the data version differs from the one last
        // marked clean.
        reload(force = false)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        owners.onPause()
        super.onFinishInputView(finishingInput)
    }

    override fun onDestroy() {
        owners.onDestroy()
        scope.cancel()
        super.onDestroy()
    }

    private fun reload(force: Boolean) {
        scope.launch {
            presenter = try {
                val version = store.currentDataVersion()
                // Returning here exits before the assignment, so presenter and uiState keep their
                // current values.
                if (!force && !reloadTracker.needsReload(version)) return@launch
                val phrases = store.fetchPhrases()
                val categories = store.fetchCategoriesWithCounts().map { it.category }
                // The version is marked clean only after both fetches succeed; if either one
                // throws, the next non-forced start still sees a pending reload.
                reloadTracker.markClean(version)
                KeyboardPresenter(KeyboardAccessState.AVAILABLE, phrases, categories, strings = strings)
            } catch (_: Throwable) {
                KeyboardPresenter(KeyboardAccessState.LOAD_FAILED, emptyList(), emptyList(), strings = strings)
            }
            // Each completed load builds a fresh presenter, and publishing its state here triggers
            // recomposition.
            uiState.value = presenter!!.getState()
        }
    }

    private fun insertPhrase(phrase: Phrase) {
        // A cursor position of 1 leaves the cursor just after the inserted text.
        currentInputConnection?.commitText(phrase.content, 1)
        // The usage count is bumped off the main thread; a failure is swallowed, and the text has
        // already been committed either way.
        scope.launch(Dispatchers.IO) { runCatching { store.incrementUsageCount(phrase.id) } }
    }

    private fun selectCategory(id: Long?) {
        val value = presenter ?: return
        value.selectCategory(id)
        // The presenter's state is not observed directly, so it is re-read and pushed into uiState
        // after every change.
        uiState.value = value.getState()
    }

    private fun deleteBackward() { currentInputConnection?.deleteSurroundingText(1, 0) }

    private fun insertSpace() { currentInputConnection?.commitText(" ", 1) }

    // Ask the editor to perform its IME action and only fall back to typing a newline
    // if there is none.
    private fun performEnter() {
        // sendDefaultEditorAction returns false when the editor has no action, which is the only
        // case that types a newline.
        if (!sendDefaultEditorAction(true)) sendKeyChar('\n')
    }

    private val prefs: SharedPreferences
        get() = getSharedPreferences("cskb", MODE_PRIVATE)

    private fun toast(messageRes: Int) =
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()

    // Stages the clipboard text in SharedPreferences and opens the app's editor.
    private fun addFromClipboard() {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // Only the first clip item is used, and coerceToText turns non-text items into text.
        val text = clipboard?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrBlank()) {
            toast(R.string.kb_toast_clipboard_empty)
            return
        }
        // PhraseDelivery.stage records the text in the "cskb" preferences before the editor
        // activity is opened.
        PhraseDelivery.stage(prefs, text)
        launchEditor()
    }

    private fun addFromSelection() {
        // Flag 0 asks for the selection as plain text, without styling.
        val selected = currentInputConnection?.getSelectedText(0)?.toString()
        if (selected.isNullOrBlank()) {
            toast(R.string.kb_toast_no_selection)
            return
        }
        PhraseDelivery.stage(prefs, selected)
        launchEditor()
    }

    private fun addNewPhrase() {
        // Null is staged so the editor starts with no text.
        PhraseDelivery.stage(prefs, null)
        launchEditor()
    }

    private fun launchEditor() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun switchToNext() {
        // From API 28 the service switches input methods itself; older versions go through
        // InputMethodManager with the window token and do nothing if either one is missing.
        if (Build.VERSION.SDK_INT >= 28) switchToNextInputMethod(false)
        else {
            val manager = getSystemService(InputMethodManager::class.java)
            val token = window?.window?.attributes?.token
            if (token != null && manager != null) manager.switchToNextInputMethod(token, false)
        }
    }

    // Switches back to the previous input method; returns whether the switch happened.
    private fun switchAwayFromSelf(): Boolean =
        if (Build.VERSION.SDK_INT >= 28) switchToPreviousInputMethod()
        else {
            val manager = getSystemService(InputMethodManager::class.java)
            val token = window?.window?.attributes?.token
            // This yields false when the token or manager is missing, so onStartInputView carries
            // on as normal.
            token != null && manager != null && manager.switchToLastInputMethod(token)
        }

    /**
     * Built once in onCreate, so these strings stay fixed for the life of the service.
     */
    private fun loadStrings() = KeyboardStrings(
        all = getString(R.string.kb_all),
        emptyTitle = getString(R.string.kb_empty_title),
        emptyMessage = getString(R.string.kb_empty_message),
        noResultsTitle = getString(R.string.kb_no_results_title),
        noResultsMessage = getString(R.string.kb_no_results_message),
        loadFailedTitle = getString(R.string.kb_load_failed_title),
        loadFailedMessage = getString(R.string.kb_load_failed_message)
    )
}
