/*
 * A dropdown for picking a phrase's category from the given summaries. Its only own state is
 * whether the menu is open. The selected id comes from the caller, and each pick is reported
 * through onSelected after the menu closes.
 */
package au.dorvetec.cskeyboard.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.core.model.CategorySummary

/**
 * Category choice for a phrase: "no category" (id -1), then each category. The button shows the
 * current choice; a tap opens the menu.
 */
@Composable
fun CategorySelector(
    options: List<CategorySummary>,
    selectedId: Long,
    onSelected: (Long) -> Unit,
) {
    // expanded is true while the menu is open; opening comes from the button, and closing from a
    // pick or a dismiss.
    var expanded by remember { mutableStateOf(false) }
    val none = stringResource(R.string.category_none)
    // Any id that matches no option, -1 included, shows the "none" label on the button.
    val current = options.firstOrNull { it.category.id == selectedId }?.category?.name ?: none
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(current)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The "none" entry always comes first and reports -1L.
            DropdownMenuItem(text = { Text(none) }, onClick = { expanded = false; onSelected(-1L) })
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.category.name) },
                    onClick = { expanded = false; onSelected(option.category.id) },
                )
            }
        }
    }
}
