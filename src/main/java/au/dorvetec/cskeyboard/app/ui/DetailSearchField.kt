/*
 * Places the search field inside a lazy list item, showing the current query and forwarding each
 * edit to onQueryChange.
 */
package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DetailSearchField(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SearchField(query = query, onQueryChange = onQueryChange)
    }
}
