/*
 * Checks how KeyboardPresenter turns an access state, phrases and categories into the keyboard's
 * display state, with no Android runtime. The fixture has two used categories, one empty category
 * and one uncategorized phrase, so tests can show which categories are listed, how phrases are
 * ordered and capped, and which mode applies: LOAD_FAILED over any content, EMPTY without phrases,
 * NO_RESULTS for an unmatched query, READY otherwise.
 */
package au.dorvetec.cskeyboard.core.keyboard

import au.dorvetec.cskeyboard.core.model.Category
import au.dorvetec.cskeyboard.core.model.Phrase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardPresenterTest {
    private val greeting = Category(id = 1, name = "问候")
    private val price = Category(id = 2, name = "价格")
    /**
     * Holds no phrases; the expected category lists never include it.
     */
    private val unused = Category(id = 3, name = "空分类")
    private val categories = listOf(greeting, price, unused)
    private val phrases = listOf(
        Phrase(id = 1, content = "您好", categoryId = 1, usageCount = 0, sortOrder = 0),
        Phrase(id = 2, content = "活动价", categoryId = 2, usageCount = 5, sortOrder = 1),
        Phrase(id = 3, content = "再见", categoryId = 1, usageCount = 0, sortOrder = 2),
        Phrase(id = 4, content = "稍等", categoryId = null, usageCount = 5, sortOrder = 0),
    )

    /**
     * Defaults give the READY case: available access, all four phrases and a cap of 50.
     */
    private fun presenter(access: KeyboardAccessState = KeyboardAccessState.AVAILABLE, items: List<Phrase> = phrases, limit: Int = 50) =
        KeyboardPresenter(access, items, categories, limit)

    @Test
    fun loadFailedWinsOverPhrasesAndHidesCategories() {
        val state = presenter(KeyboardAccessState.LOAD_FAILED).getState()
        assertEquals(KeyboardContentMode.LOAD_FAILED, state.mode)
        assertTrue(state.categories.isEmpty() && state.phrases.isEmpty())
    }

    @Test
    fun noPhrasesGivesEmpty() {
        val state = presenter(items = emptyList()).getState()
        assertEquals(KeyboardContentMode.EMPTY, state.mode)
        assertTrue(state.categories.isEmpty())
    }

    @Test
    fun queryMatchingNothingGivesNoResultsButKeepsCategories() {
        val p = presenter().apply { updateSearchQuery("退款") }
        val state = p.getState()
        assertEquals(KeyboardContentMode.NO_RESULTS, state.mode)
        assertTrue(state.phrases.isEmpty())
        // Even with no match the All entry (null id) and both used categories stay listed.
        assertEquals(listOf(null, 1L, 2L), state.categories.map { it.id })
    }

    @Test
    fun readyListsAllFirstThenCategoriesWithPhrasesOrderedByUsage() {
        val state = presenter().getState()
        assertEquals(KeyboardContentMode.READY, state.mode)
        assertEquals(
            listOf(
                KeyboardCategoryItem(null, KeyboardStrings.Default.all, 4, true),
                KeyboardCategoryItem(1, "问候", 2, false),
                KeyboardCategoryItem(2, "价格", 1, false),
            ),
            state.categories,
        )
        // Consistent with higher usageCount first, then lower sortOrder: 4 and 2 share 5 with
        // sortOrder 0 and 1, then 1 and 3 share 0 with sortOrder 0 and 2.
        assertEquals(listOf(4L, 2L, 1L, 3L), state.phrases.map { it.id })
        // The limit is applied after sorting, keeping the first two.
        assertEquals(listOf(4L, 2L), presenter(limit = 2).getState().phrases.map { it.id })
    }

    @Test
    fun selectCategoryFiltersPhrasesAndMarksSelection() {
        val p = presenter().apply { selectCategory(1) }
        val state = p.getState()
        // Only 问候's phrases, sortOrder 0 then 2.
        assertEquals(listOf(1L, 3L), state.phrases.map { it.id })
        // Selection moves from All to 问候.
        assertEquals(listOf(false, true, false), state.categories.map { it.isSelected })
        assertEquals(1L, state.selectedCategoryId)
    }
}
