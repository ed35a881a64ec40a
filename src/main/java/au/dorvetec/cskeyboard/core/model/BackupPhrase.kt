package au.dorvetec.cskeyboard.core.model

import kotlinx.serialization.Serializable

/**
 * A phrase as it appears inside a backup file.
 *
 * Property names are the serialized keys, so renaming one stops existing backups from loading;
 * usageCount and sortOrder have no default and must be present.
 */
@Serializable
data class BackupPhrase(
    val content: String,
    val category: String? = null,
    val usageCount: Int,
    val sortOrder: Int,
)
