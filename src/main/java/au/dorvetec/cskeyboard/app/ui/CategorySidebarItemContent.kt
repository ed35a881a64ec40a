/*
 * Draws the sidebar row for the CategorySummary at an index, showing its name and phrase count,
 * and marks it selected when its category id equals selectedId.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import au.dorvetec.cskeyboard.core.model.CategorySummary

class CategorySidebarItemContent(
    private val items: List<*>,
    private val selectedId: Long?,
    private val onSelect: (Long?) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The item at this index must be a CategorySummary, or the cast throws.
        val summary = items[index] as CategorySummary
        val selected = selectedId == summary.category.id
        val onClick = remember(onSelect, summary) { CategorySidebarSelectAction(onSelect, summary) }
        SidebarItem(name = summary.category.name, count = summary.phraseCount, selected = selected, onClick = onClick)
    }
}
