package au.dorvetec.cskeyboard.core.model

/**
 * phraseCount is a plain stored value beside category; nothing here keeps it in step.
 */
data class CategorySummary(
    val category: Category,
    val phraseCount: Int,
)
