/*
 * Holds a mutable category selection and search query over fixed phrase and category lists, and
 * rebuilds a KeyboardState from scratch on every getState call. A load failure takes precedence,
 * then an empty phrase list. Otherwise phrases are scoped to the selected category, then searched
 * and ranked by PhraseSearchEngine and capped at phraseLimit. The setters only store values, so
 * callers must call getState afterwards to see their effect.
 */
package au.dorvetec.cskeyboard.core.keyboard

import au.dorvetec.cskeyboard.core.engine.PhraseSearchEngine
import au.dorvetec.cskeyboard.core.model.Category
import au.dorvetec.cskeyboard.core.model.Phrase

/**
 * Presenter for the keyboard surface: turns phrases, categories, the selected category and the
 * search query into a [KeyboardState].
 */
class KeyboardPresenter(
    private val access: KeyboardAccessState,
    private val phrases: List<Phrase>,
    private val categories: List<Category>,
    private val phraseLimit: Int = PhraseSearchEngine.DEFAULT_LIMIT,
    private val strings: KeyboardStrings = KeyboardStrings.Default,
) {
    /**
     * Null means the All entry; a non-null id that matches no phrase's categoryId yields
     * NO_RESULTS.
     */
    private var selectedCategoryId: Long? = null
    private var searchQuery: String = ""

    fun selectCategory(id: Long?) {
        selectedCategoryId = id
    }

    fun updateSearchQuery(query: String) {
        searchQuery = query
    }

    fun getSelectedCategoryId(): Long? = selectedCategoryId

    fun getSearchQuery(): String = searchQuery

    fun getState(): KeyboardState = computeState()

    private fun computeState(): KeyboardState {
        if (access == KeyboardAccessState.LOAD_FAILED) {
            return KeyboardState(
                mode = KeyboardContentMode.LOAD_FAILED,
                categories = emptyList(),
                phrases = emptyList(),
                searchQuery = searchQuery,
                selectedCategoryId = selectedCategoryId,
                noticeTitle = strings.loadFailedTitle,
                noticeMessage = strings.loadFailedMessage,
            )
        }

        // Checked before any category or query is applied, so EMPTY means there are no phrases at
        // all, and the category list is dropped.
        if (phrases.isEmpty()) {
            return KeyboardState(
                mode = KeyboardContentMode.EMPTY,
                categories = emptyList(),
                phrases = emptyList(),
                searchQuery = searchQuery,
                selectedCategoryId = selectedCategoryId,
                noticeTitle = strings.emptyTitle,
                noticeMessage = strings.emptyMessage,
            )
        }

        val scoped = if (selectedCategoryId == null) {
            phrases
        } else {
            phrases.filter { it.categoryId == selectedCategoryId }
        }
        // A new engine is built on each call because the scoped list changes with the selection;
        // search trims the query and matches it.
        val visiblePhrases = PhraseSearchEngine(scoped).search(searchQuery, phraseLimit)
        val categoryItems = buildCategoryItems()

        return if (visiblePhrases.isEmpty()) {
            KeyboardState(
                mode = KeyboardContentMode.NO_RESULTS,
                categories = categoryItems,
                phrases = emptyList(),
                searchQuery = searchQuery,
                selectedCategoryId = selectedCategoryId,
                noticeTitle = strings.noResultsTitle,
                noticeMessage = strings.noResultsMessage,
            )
        } else {
            KeyboardState(
                mode = KeyboardContentMode.READY,
                categories = categoryItems,
                phrases = visiblePhrases,
                searchQuery = searchQuery,
                selectedCategoryId = selectedCategoryId,
                noticeTitle = "",
                noticeMessage = "",
            )
        }
    }

    private fun buildCategoryItems(): List<KeyboardCategoryItem> {
        // Counts come from all phrases, not the scoped or searched ones, so chip counts ignore the
        // current query; phrases with a null categoryId count only toward All.
        val countsByCategory = phrases
            .mapNotNull { phrase -> phrase.categoryId }
            .groupingBy { categoryId -> categoryId }
            .eachCount()

        // Categories with no phrases are dropped and the rest keep their given order; e.g. phrases
        // in categories 1, 1, 3 give counts {1:2, 3:1}, so a category 2 is hidden.
        val categoryLimited = categories
            .filter { category -> (countsByCategory[category.id] ?: 0) > 0 }

        val allItem = KeyboardCategoryItem(
            id = null,
            name = strings.all,
            phraseCount = phrases.size,
            isSelected = selectedCategoryId == null,
        )

        val categoryItems = categoryLimited.map { category ->
            KeyboardCategoryItem(
                id = category.id,
                name = category.name,
                phraseCount = countsByCategory[category.id] ?: 0,
                isSelected = selectedCategoryId == category.id,
            )
        }

        // The All item always comes first.
        return listOf(allItem) + categoryItems
    }
}
