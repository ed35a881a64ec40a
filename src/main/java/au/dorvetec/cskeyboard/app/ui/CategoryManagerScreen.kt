/*
 * Shows the categories in the order the view model supplies and turns each user action into one
 * view model call: createCategory, reorderCategories, renameCategory or deleteCategory. Two
 * nullable state holders, renaming and deleting, decide which dialog is open. Each dialog clears
 * its holder before calling the view model, so it closes at once without waiting for a result. The
 * list rows are keyed by category id, so a row keeps its identity when the order changes.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.app.AppViewModel
import au.dorvetec.cskeyboard.app.ui.components.PillBarButton
import au.dorvetec.cskeyboard.core.data.CategoryDeletePolicy
import au.dorvetec.cskeyboard.core.model.Category

/**
 * Categories: add by name, rename, move up or down, and delete with a choice of what happens to
 * the category's phrases. Store errors reach the user through the view model's message.
 */
@Composable
fun CategoryManagerScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    val categories by viewModel.categories.collectAsStateWithLifecycle()
    // newName holds the text of the Add field.
    var newName by remember { mutableStateOf("") }
    // renaming holds the category whose rename dialog is open, or null when that dialog is closed.
    var renaming by remember { mutableStateOf<Category?>(null) }
    // deleting holds the category whose delete dialog is open, or null when that dialog is closed.
    var deleting by remember { mutableStateOf<Category?>(null) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PillBarButton(stringResource(R.string.action_back), onBack, showBack = true)
            Text(stringResource(R.string.title_categories), Modifier.padding(start = 12.dp), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newName, onValueChange = { newName = it }, modifier = Modifier.weight(1f), singleLine = true,
                placeholder = { Text(stringResource(R.string.field_category_name)) },
            )
            // The text goes to createCategory exactly as typed, even when blank, so any check of
            // the name is left to the view model. The field is cleared right away.
            TextButton(onClick = { viewModel.createCategory(newName); newName = "" }) { Text(stringResource(R.string.action_add)) }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by category id, so after a reorder Compose moves the existing rows instead of
            // rebuilding them. index is the row's position in the current list, and move uses it.
            itemsIndexed(categories, key = { _, it -> it.category.id }) { index, summary ->
                // Moving swaps two neighbours and saves the whole new order.
                val move = { to: Int ->
                    val ids = categories.map { it.category.id }.toMutableList()
                    ids.add(to, ids.removeAt(index))
                    viewModel.reorderCategories(ids)
                }
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Shows the name with its phrase count in brackets, for example "Work
                        // (12)".
                        Text("${summary.category.name} (${summary.phraseCount})", Modifier.weight(1f))
                        // Example: with ids [4, 7, 9], pressing Down on index 0 removes 4 and
                        // inserts it at 1, giving [7, 4, 9]. The enabled flags keep the target
                        // within 0..lastIndex, which ids.add would otherwise reject.
                        TextButton(onClick = { move(index - 1) }, enabled = index > 0) { Text(stringResource(R.string.action_move_up)) }
                        TextButton(onClick = { move(index + 1) }, enabled = index < categories.lastIndex) { Text(stringResource(R.string.action_move_down)) }
                        // Rename and Delete store the category object as it was at tap time, and
                        // the dialogs work from that copy.
                        TextButton(onClick = { renaming = summary.category }) { Text(stringResource(R.string.action_rename)) }
                        TextButton(onClick = { deleting = summary.category }) {
                            Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    // remember(category.id) starts the field from the category's current name each time a
    // different category is renamed. The dialog exists only while renaming is non-null.
    renaming?.let { category ->
        var name by remember(category.id) { mutableStateOf(category.name) }
        // Save clears renaming first, then passes the original category and the edited name, as
        // typed, to renameCategory. Cancel and dismissing both drop the edit.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.action_rename)) },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = { renaming = null; viewModel.renameCategory(category, name) }) { Text(stringResource(R.string.action_save)) } },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }

    // Instead of one confirm button, the dialog has two choices, and each passes a different
    // CategoryDeletePolicy to deleteCategory along with the category id. confirmButton is left
    // empty, so Cancel or a dismiss is the only way out without deleting.
    deleting?.let { category ->
        val delete = { policy: CategoryDeletePolicy -> deleting = null; viewModel.deleteCategory(category.id, policy) }
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.confirm_delete_category_title, category.name)) },
            text = {
                Column {
                    TextButton(onClick = { delete(CategoryDeletePolicy.MOVE_PHRASES_TO_UNCATEGORIZED) }) { Text(stringResource(R.string.action_move_phrases_uncategorized)) }
                    // The DELETE_PHRASES choice uses the error colour, like the row's Delete
                    // button.
                    TextButton(onClick = { delete(CategoryDeletePolicy.DELETE_PHRASES) }) {
                        Text(stringResource(R.string.action_delete_phrases), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
