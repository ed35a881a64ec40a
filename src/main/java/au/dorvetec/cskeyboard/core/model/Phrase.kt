package au.dorvetec.cskeyboard.core.model

/**
 * Only content lacks a default; categoryId is nullable and starts as null.
 */
data class Phrase(
    val id: Long = 0,
    val content: String,
    val categoryId: Long? = null,
    val usageCount: Int = 0,
    val sortOrder: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
