/*
 * Room entity for a phrase row; an id of 0 lets Room assign one on insert, and categoryId and
 * lastUsedAt may be null.
 */
package au.dorvetec.cskeyboard.core.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "phrases")
data class Phrase(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val content: String,
    val categoryId: Long? = null,
    val usageCount: Int = 0,
    val sortOrder: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val isPinned: Boolean = false,
    val lastUsedAt: Long? = null,
)
