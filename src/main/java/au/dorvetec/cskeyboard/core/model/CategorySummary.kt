/*
 * Flattens a category's columns beside a per-category phrase count from a query.
 */
package au.dorvetec.cskeyboard.core.model

import androidx.room.Embedded

data class CategorySummary(
    @Embedded val category: Category,
    val phraseCount: Int,
)
