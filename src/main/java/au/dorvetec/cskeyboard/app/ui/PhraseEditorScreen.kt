/*
 * Creates a new phrase or edits an existing one. On first composition it loads the phrase, or the
 * prefill text for a new one, into saveable editor state and records that starting point as a
 * baseline. Each recomposition compares the edits with the baseline to decide whether leaving
 * needs a discard confirmation. Save and delete go through the view model, with onBack passed as
 * their completion callback.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.app.AppViewModel
import au.dorvetec.cskeyboard.app.ui.components.CategorySelector
import au.dorvetec.cskeyboard.app.ui.components.PillBarButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhraseEditorScreen(
    viewModel: AppViewModel,
    contentPadding: PaddingValues,
    phraseId: Long?,
    prefillContent: String? = null,
    onBack: () -> Unit
) {
    // Category list for the selector, collected only while the lifecycle is active.
    val categories by viewModel.categories.collectAsStateWithLifecycle()

    // rememberSaveable keeps the typed text across configuration changes and state restoration.
    var content by rememberSaveable { mutableStateOf("") }
    // -1 stands for "no category"
    var categoryRaw by rememberSaveable { mutableLongStateOf(-1L) }
    // The effect below runs again after recreation, so this restored flag stops it from
    // overwriting restored edits with freshly loaded data.
    var loaded by rememberSaveable { mutableStateOf(false) }
    // initialContent and initialCategory are the baseline for the dirty check, using the same -1
    // convention as categoryRaw.
    var initialContent by rememberSaveable { mutableStateOf("") }
    var initialCategory by rememberSaveable { mutableLongStateOf(-1L) }
    // Plain remember, so an open dialog is closed after recreation while the edits survive.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showDiscardConfirm by remember { mutableStateOf(false) }

    // Keyed on phraseId, but because of the loaded guard it fills the fields at most once per
    // saved state.
    LaunchedEffect(phraseId) {
        if (loaded) return@LaunchedEffect
        // For a new phrase, prefill sets the content and the baseline together, so the prefilled
        // screen does not start out dirty; a null or empty prefill leaves both as "".
        if (phraseId == null) {
            if (!prefillContent.isNullOrEmpty()) {
                content = prefillContent
                initialContent = prefillContent
            }
            loaded = true
            return@LaunchedEffect
        }
        // If loadPhrase returns null the fields keep their defaults, but loaded is still set so
        // the load is not retried. A null categoryId maps to -1 in both the field and the
        // baseline.
        viewModel.loadPhrase(phraseId)?.let {
            content = it.content
            categoryRaw = it.categoryId ?: -1L
            initialContent = it.content
            initialCategory = it.categoryId ?: -1L
        }
        loaded = true
    }

    // Derived on every recomposition. Example: a phrase loaded as "Hi" with category 3, then
    // switched to no category (-1), is dirty; switching back to 3 makes it clean again.
    val dirty = content != initialContent || categoryRaw != initialCategory
    // Whitespace-only text such as "   " counts as blank, which disables Save and shows the error
    // message below.
    val canSave = content.isNotBlank()

    // Cancel only asks for confirmation when something changed; otherwise it leaves at once.
    val attemptCancel = {
        if (dirty) showDiscardConfirm = true else onBack()
    }

    // Only intercepts system back while dirty; when clean, the back press goes to whatever other
    // handler is in place.
    BackHandler(enabled = dirty) { showDiscardConfirm = true }

    Column(Modifier.fillMaxSize()) {
        // Save turns the -1 sentinel back into a null category before calling savePhrase.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    stringResource(if (phraseId == null) R.string.title_new_phrase else R.string.title_edit_phrase),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp
                )
            },
            navigationIcon = {
                PillBarButton(stringResource(R.string.action_cancel), attemptCancel, Modifier.padding(start = 8.dp))
            },
            actions = {
                PillBarButton(
                    text = stringResource(R.string.action_save),
                    onClick = { viewModel.savePhrase(phraseId, content, categoryRaw.takeIf { it != -1L }) { onBack() } },
                    modifier = Modifier.padding(end = 8.dp),
                    enabled = canSave,
                    bold = true
                )
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                scrolledContainerColor = MaterialTheme.colorScheme.background,
                titleContentColor = MaterialTheme.colorScheme.onSurface,
            )
        )

        // Scrollable form whose bottom padding comes from the caller's contentPadding, so the last
        // items are not hidden behind the surrounding chrome.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = contentPadding.calculateBottomPadding())
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            FieldLabel(stringResource(R.string.label_content))
            PhraseContentBox(
                content = content,
                onContentChange = { content = it }
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Counts content.length, which is UTF-16 code units, so some emoji count as two.
                Text(
                    stringResource(R.string.char_count, content.length),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }

            FieldLabel(stringResource(R.string.label_category))
            // The selector gets and returns the raw id, with -1 as the no-category choice.
            CategorySelector(categories, categoryRaw) { categoryRaw = it }

            // Uses the same blank test as canSave, so the message is visible exactly when Save is
            // disabled.
            if (content.isBlank()) {
                Text(
                    stringResource(R.string.err_empty_content),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Delete is offered only when editing an existing phrase.
            phraseId?.let {
                TextButton(onClick = { showDeleteConfirm = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }

    // The null check also smart-casts phraseId to a non-null Long for deletePhrase. The dialog
    // closes itself before starting the delete.
    if (showDeleteConfirm && phraseId != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text(stringResource(R.string.confirm_delete_title)) },
            text = { Text(stringResource(R.string.confirm_delete_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    viewModel.deletePhrase(phraseId) { onBack() }
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text(stringResource(R.string.action_cancel)) } }
        )
    }

    // Confirming leaves without saving; dismissing returns to the editor with the edits kept.
    if (showDiscardConfirm) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm = false },
            title = { Text(stringResource(R.string.confirm_discard_title)) },
            confirmButton = {
                TextButton(onClick = { showDiscardConfirm = false; onBack() }) { Text(stringResource(R.string.action_discard)) }
            },
            dismissButton = { TextButton(onClick = { showDiscardConfirm = false }) { Text(stringResource(R.string.action_keep_editing)) } }
        )
    }
}

/**
 * Small bold caption shown above each form field.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Outlined multi-line text area, at least 130dp tall, built on BasicTextField with its own
 * background, border and cursor colour.
 */
@Composable
private fun PhraseContentBox(content: String, onContentChange: (String) -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 130.dp)
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(1.dp, MaterialTheme.colorScheme.outline, shape)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The Box stacks its children, so this hint is drawn under the empty text field as a
        // placeholder and disappears once any character, even a space, is typed.
        if (content.isEmpty()) {
            Text(stringResource(R.string.field_content), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        }
        BasicTextField(
            value = content,
            onValueChange = onContentChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 22.sp),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
    }
}
