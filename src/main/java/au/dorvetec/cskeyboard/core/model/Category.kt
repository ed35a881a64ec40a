/*
 * Room entity for categories; an id of 0 lets Room assign one on insert, and the unique index
 * forbids duplicate names.
 */
package au.dorvetec.cskeyboard.core.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "categories", indices = [Index(value = ["name"], unique = true)])
data class Category(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val sortOrder: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val isBuiltIn: Boolean = false,
)
