/*
 * Room row in the meta table mapping a unique key to a Long.
 */
package au.dorvetec.cskeyboard.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meta")
data class MetaEntity(
    @PrimaryKey val key: String,
    val value: Long,
)
