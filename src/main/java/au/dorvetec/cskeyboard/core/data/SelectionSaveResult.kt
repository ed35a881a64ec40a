/*
 * Result of saving a selection: the saved Phrase, or Duplicate without payload.
 */
package au.dorvetec.cskeyboard.core.data

import au.dorvetec.cskeyboard.core.model.Phrase

sealed interface SelectionSaveResult {
    data class Saved(val phrase: Phrase) : SelectionSaveResult
    data object Duplicate : SelectionSaveResult
}
