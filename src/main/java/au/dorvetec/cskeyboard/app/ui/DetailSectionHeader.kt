/*
 * Shows a small semibold header for a phrase section, with text from a string resource that takes
 * the section name and the number of phrases.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.core.model.Phrase

internal class DetailSectionHeader(
    private val sectionName: String,
    private val phrases: List<Phrase>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The format string receives sectionName first and phrases.size second, so only the list's
        // size is read, not the phrases themselves.
        val text = stringResource(R.string.phrase_section_count, sectionName, phrases.size)
        // Insets the text by 2dp on the left and right, with no vertical padding.
        val modifier = Modifier.padding(horizontal = 2.dp)
        Text(text = text, modifier = modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
