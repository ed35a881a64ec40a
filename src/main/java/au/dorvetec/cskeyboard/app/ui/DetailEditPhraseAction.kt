/*
 * Click action that passes the held phrase's id to onEditPhrase each time it is invoked.
 */
package au.dorvetec.cskeyboard.app.ui

import au.dorvetec.cskeyboard.core.model.Phrase

internal class DetailEditPhraseAction(
    private val onEditPhrase: (Long) -> Unit,
    private val phrase: Phrase,
) : () -> Unit {
    override fun invoke() {
        onEditPhrase(phrase.id)
    }
}
