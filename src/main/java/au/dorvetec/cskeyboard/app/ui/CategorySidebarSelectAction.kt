/*
 * Click action that sends the held summary's category id to onSelect each time it is invoked.
 */
package au.dorvetec.cskeyboard.app.ui

import au.dorvetec.cskeyboard.core.model.CategorySummary

internal class CategorySidebarSelectAction(
    private val onSelect: (Long?) -> Unit,
    private val summary: CategorySummary,
) : () -> Unit {
    override fun invoke() {
        onSelect(summary.category.id)
    }
}
