/*
 * Two choices for what happens to a category's phrases on deletion.
 */
package au.dorvetec.cskeyboard.core.data

enum class CategoryDeletePolicy {
    MOVE_PHRASES_TO_UNCATEGORIZED,
    DELETE_PHRASES,
}
