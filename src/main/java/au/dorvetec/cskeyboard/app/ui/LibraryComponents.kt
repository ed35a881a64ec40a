/*
 * Small building blocks for the library screen: a clickable sidebar row, a clickable phrase card
 * and the search field. None of them holds state of its own, so the caller owns the selection, the
 * query and what a tap does.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.core.model.Phrase

/**
 * A sidebar row: the category name and its phrase count; the selected row takes the primary colour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SidebarItem(name: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // The background and content colours switch together, so the text keeps its contrast on either
    // the primary colour or the plain background.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The name takes all the width the count leaves free and is cut to one line with an
            // ellipsis, so a long name never pushes the count out of the row.
            Text(name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
            Text("$count", fontSize = 12.sp)
        }
    }
}

/**
 * A phrase in the library list: up to three lines of its text; a tap opens it in the editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhraseCard(phrase: Phrase, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // Only the phrase content is shown; text beyond three lines ends in an ellipsis.
        Text(
            phrase.content,
            modifier = Modifier.padding(14.dp),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            fontSize = 15.sp,
        )
    }
}

/**
 * A one-line search box across the full width. It keeps no text state, so every keystroke goes to
 * onQueryChange, and the field shows whatever query the caller passes back.
 */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(stringResource(R.string.field_search)) },
    )
}
