/*
 * Collects three groups of settings and hands each change out. Theme and language go back to the
 * caller through onThemeChange and onLanguageChange, while backup export and import go through two
 * activity result launchers and the view model. Export runs in a coroutine: it asks the view model
 * for the backup JSON, writes it to the document the user created, and posts a success or failure
 * message. Import first reads the chosen file into importText, and a dialog then asks for Merge or
 * Replace before the text reaches importJson.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.app.AppViewModel
import au.dorvetec.cskeyboard.app.LocaleManager
import au.dorvetec.cskeyboard.app.ui.components.PillBarButton
import au.dorvetec.cskeyboard.app.ui.theme.ThemePreference
import au.dorvetec.cskeyboard.core.model.BackupImportMode
import kotlinx.coroutines.launch

/**
 * Theme, app language, and backup export and import through the system's document picker.
 */
@Composable
fun SettingsScreen(
    viewModel: AppViewModel,
    theme: ThemePreference,
    onThemeChange: (ThemePreference) -> Unit,
    onLanguageChange: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and remembered. A language change recreates the activity, which rebuilds this
    // value from prefs, so it never needs updating here.
    val language = remember { LocaleManager.language(context) }
    // The picked file waits here until the user chooses Merge or Replace.
    var importText by remember { mutableStateOf<String?>(null) }

    // The picker lets the user choose where the JSON file goes. A null uri means the picker was
    // cancelled, and then nothing is written and no message is posted.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // runCatching covers both building the JSON and writing it. Any exception, including
            // the one !! throws for a null stream, turns into the failure message instead of a
            // crash.
            val ok = runCatching {
                val json = viewModel.exportBackupJson()
                // use closes the stream even when write throws. toByteArray encodes the text as
                // UTF-8.
                context.contentResolver.openOutputStream(uri)!!.use { it.write(json.toByteArray()) }
            }.isSuccess
            viewModel.postMessage(context.getString(if (ok) R.string.msg_exported else R.string.err_export_failed))
        }
    }
    // The whole file is decoded as UTF-8 text. A read failure posts a message and leaves
    // importText null, so no dialog appears.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }
            .onSuccess { importText = it }
            .onFailure { viewModel.postMessage(context.getString(R.string.err_import_read_failed)) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PillBarButton(stringResource(R.string.action_back), onBack, showBack = true)
            Text(stringResource(R.string.title_settings), Modifier.padding(start = 12.dp), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }

        SectionLabel(stringResource(R.string.label_theme))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when its value equals the theme passed in, so the highlight
            // follows the caller's state after onThemeChange.
            listOf(
                ThemePreference.SYSTEM to R.string.theme_system,
                ThemePreference.LIGHT to R.string.theme_light,
                ThemePreference.DARK to R.string.theme_dark,
            ).forEach { (value, label) ->
                FilterChip(selected = theme == value, onClick = { onThemeChange(value) }, label = { Text(stringResource(label)) })
            }
        }

        SectionLabel(stringResource(R.string.label_language))
        // Tapping the chip that is already active does nothing, so the activity is not recreated
        // when the language stays the same.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Language names stay in their own language, so each is readable whatever is chosen.
            listOf("" to stringResource(R.string.language_system), "zh" to "中文", "en" to "English").forEach { (tag, label) ->
                FilterChip(selected = language == tag, onClick = { if (tag != language) onLanguageChange(tag) }, label = { Text(label) })
            }
        }

        SectionLabel(stringResource(R.string.label_backup))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The name is only suggested to the picker, and the user can change it.
            OutlinedButton(onClick = { exporter.launch("cskb-backup.json") }) { Text(stringResource(R.string.action_export)) }
            // The picker only offers documents of the JSON MIME type.
            OutlinedButton(onClick = { importer.launch(arrayOf("application/json")) }) { Text(stringResource(R.string.action_import)) }
        }
    }

    // Replace sits on the confirm button and Merge on the dismiss button. Tapping outside the
    // dialog drops the picked text without importing. Both choices clear importText before
    // importJson runs, so the dialog closes at once.
    importText?.let { json ->
        val import = { mode: BackupImportMode -> importText = null; viewModel.importJson(json, mode) }
        AlertDialog(
            onDismissRequest = { importText = null },
            title = { Text(stringResource(R.string.import_mode_title)) },
            text = { Text(stringResource(R.string.import_mode_message)) },
            confirmButton = { TextButton(onClick = { import(BackupImportMode.REPLACE) }) { Text(stringResource(R.string.import_replace)) } },
            dismissButton = { TextButton(onClick = { import(BackupImportMode.MERGE) }) { Text(stringResource(R.string.import_merge)) } },
        )
    }
}

/**
 * A small bold heading above each settings group.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
