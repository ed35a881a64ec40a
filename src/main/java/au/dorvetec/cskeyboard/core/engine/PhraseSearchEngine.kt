/*
 * Filters a fixed phrase list by case-insensitive substring match on content, then ranks by usage
 * count descending, sort order and id, and truncates to the limit.
 */
package au.dorvetec.cskeyboard.core.engine

import au.dorvetec.cskeyboard.core.model.Phrase

class PhraseSearchEngine(private val phrases: List<Phrase>) {

    fun search(query: String, limit: Int = DEFAULT_LIMIT): List<Phrase> {
        val trimmed = query.trim()
        // A blank or whitespace-only query skips filtering, so every phrase is ranked.
        val source = if (trimmed.isEmpty()) {
            phrases
        } else {
            phrases.filter { it.content.contains(trimmed, ignoreCase = true) }
        }

        return source.sortedWith(KEYBOARD_DEFAULT_ORDER).take(limit)
    }

    companion object {
        const val DEFAULT_LIMIT = 50

        private val KEYBOARD_DEFAULT_ORDER =
            compareByDescending<Phrase> { it.usageCount }
                .thenBy { it.sortOrder }
                .thenBy { it.id }
    }
}
