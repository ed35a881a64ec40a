/*
 * One category chip; a null id stands for the All entry.
 */
package au.dorvetec.cskeyboard.core.keyboard

data class KeyboardCategoryItem(
    val id: Long?,
    val name: String,
    val phraseCount: Int,
    val isSelected: Boolean,
)
