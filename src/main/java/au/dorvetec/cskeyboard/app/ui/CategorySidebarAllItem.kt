/*
 * Draws the sidebar entry for all categories, highlighted while no category id is selected;
 * clicking it passes null to onSelect to clear the choice.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import au.dorvetec.cskeyboard.R

internal class CategorySidebarAllItem(
    private val totalCount: Int,
    private val selected: Long?,
    private val onSelect: (Long?) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on onSelect, so the click lambda is reused across recompositions until the
        // callback changes.
        val onClick = remember(onSelect) { { onSelect(null) } }
        SidebarItem(name = stringResource(R.string.category_all), count = totalCount, selected = selected == null, onClick = onClick)
    }
}
