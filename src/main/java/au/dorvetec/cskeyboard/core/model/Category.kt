package au.dorvetec.cskeyboard.core.model

/**
 * Equality covers every field, so the same name with a different id or timestamp compares unequal.
 */
data class Category(
    val id: Long = 0,
    val name: String,
    val sortOrder: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
