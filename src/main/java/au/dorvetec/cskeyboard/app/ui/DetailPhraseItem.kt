/*
 * Draws the phrase card for the Phrase at an index, so a click calls onEditPhrase with that
 * phrase's id.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import au.dorvetec.cskeyboard.core.model.Phrase

class DetailPhraseItem(
    private val items: List<*>,
    private val onEditPhrase: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The item at this index must be a Phrase, or the cast throws.
        val phrase = items[index] as Phrase
        val onClick = remember(onEditPhrase, phrase) { DetailEditPhraseAction(onEditPhrase, phrase) }
        PhraseCard(phrase = phrase, onClick = onClick)
    }
}
